package com.nordedex.isul;

import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.impl.LicenseConfiguration;

/**
 * Holds the license context plus the callbacks and reason for one license file. Constructors
 * that do not take a field leave it null.
 */
public class LicenseFile {
    private final LicenseConfiguration context;
    private Callback[] callbacks;
    private String reason;
    
    public LicenseFile(LicenseConfiguration context) {
        this.context = context;
    }
    
    public LicenseFile(LicenseConfiguration context, Callback[] callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }
    
    public LicenseFile(LicenseConfiguration clientContext, String reason, Callback[] callbacks) {
        this.context = clientContext;
        this.reason = reason;
        this.callbacks = callbacks;
    }
    
    public LicenseConfiguration getClient() {
        return this.context;
    }

    public Callback[] getCallbacks() {
        return callbacks;
    }

    public String getName() {
        return reason;
    }
}

package com.nordedex.isul;

import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.impl.LicenseContext;

/**
 * Holds the license context plus the callbacks and file name for one license file. Constructors
 * that do not take a field leave it null.
 */
public class LicenseFile {
    private final LicenseContext context;
    private Callback[] callbacks;
    private String fileName;
    
    public LicenseFile(LicenseContext context) {
        this.context = context;
    }
    
    public LicenseFile(LicenseContext context, Callback[] callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }
    
    public LicenseFile(LicenseContext clientContext, String fileName, Callback[] callbacks) {
        this.context = clientContext;
        this.fileName = fileName;
        this.callbacks = callbacks;
    }
    
    public LicenseContext getClient() {
        return this.context;
    }

    public Callback[] getCallbacks() {
        return callbacks;
    }

    public String getName() {
        return fileName;
    }
}

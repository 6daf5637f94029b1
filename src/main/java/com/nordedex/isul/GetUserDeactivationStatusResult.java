/*
 * Plain Lombok data holder pairing three int counts with an ISULActivation status.
 */
package com.nordedex.isul;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class GetUserDeactivationStatusResult {
    /**
     * This declared field order sets the parameter order of the all-args constructor.
     */
    private int current;
    private int max;
    private int daysLeft;
    private ISULActivation status;
}

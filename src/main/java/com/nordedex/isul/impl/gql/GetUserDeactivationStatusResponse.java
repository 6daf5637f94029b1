/*
 * Holds a user's deactivation status (a maximum, a current count, a next release date and a period
 * split into calendar and clock units) together with the server time as text. Lombok @Data
 * supplies accessors, equals, hashCode and toString.
 */
package com.nordedex.isul.impl.gql;

import lombok.Data;

/**
 * Response holding a user's deactivation status and the server time.
 */
public @Data class GetUserDeactivationStatusResponse {
    private DeactivationStatus status;
    private String serverTime;

    public GetUserDeactivationStatusResponse(DeactivationStatus status, String serverTime) {
        this.status = status;
        this.serverTime = serverTime;
    }

    public @Data static class DeactivationStatus {
        private Integer max;
        private Integer current;
        private String nextReleaseDate;
        private Period period;
    }

    /**
     * Every unit is a boxed Integer, so a missing unit stays null rather than zero.
     */
    public @Data static class Period {
        private Integer year;
        private Integer month;
        private Integer date;
        private Integer hours;
        private Integer minutes;
        private Integer seconds;
        private Integer ms;
    }
}

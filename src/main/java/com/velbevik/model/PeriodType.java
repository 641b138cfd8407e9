package com.velbevik.model;

/**
 * A period of a trip day (ZPERIODTYPE row). DAY and ACCOMMODATION are the two periods the code
 * refers to by id; other ids come from the guide's period configuration.
 */
public final class PeriodType {

    public static final PeriodType DAY = new PeriodType(7);
    public static final PeriodType ACCOMMODATION = new PeriodType(8);

    public int idMtrip;
    public String name;

    public PeriodType() {
    }

    private PeriodType(int idMtrip) {
        this.idMtrip = idMtrip;
    }

    public static PeriodType valueOf(int idMtrip) {
        if (idMtrip == DAY.idMtrip) {
            return DAY;
        }
        if (idMtrip == ACCOMMODATION.idMtrip) {
            return ACCOMMODATION;
        }
        return new PeriodType(idMtrip);
    }
}

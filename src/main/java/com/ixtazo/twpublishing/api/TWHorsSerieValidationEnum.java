package com.ixtazo.twpublishing.api;

/**
 * How a special (hors-serie) edition is told apart: by its "Extra" format, by its price, or by both.
 */
public enum TWHorsSerieValidationEnum {
    FORMAT,
    PRICE,
    BOTH
}

/*
 * Collects up to three remote-control digits into a channel number, shifting earlier digits left
 * as each new one arrives, with -1 marking an empty slot. Callers feed digits through handle, poll
 * isComplete, then read the number or its dashed display form.
 */
package com.raltatia.ui.helper;

import java.security.InvalidParameterException;

public class ChannelChanger {
    private int hundredsDigit = -1;
    private int tensDigit = -1;
    private int unitsDigit = -1;

    /**
     * Rejects anything outside 0–9, then fills from the units end: keys 4, 2 give tens 4 and units
     * 2.
     */
    public void handle(int digit) {
        if (digit < 0 || digit > 9) {
            throw new InvalidParameterException("Invalid digit");
        }

        if (unitsDigit == -1) {
            unitsDigit = digit;
        } else if (tensDigit == -1) {
            tensDigit = unitsDigit;
            unitsDigit = digit;
        } else if (hundredsDigit == -1) {
            hundredsDigit = tensDigit;
            tensDigit = unitsDigit;
            unitsDigit = digit;
        } else {
            // A fourth digit starts a new entry: keys 1, 2, 3, 7 leave only units 7.
            unitsDigit = digit;
            tensDigit = -1;
            hundredsDigit = -1;
        }
    }

    public void reset() {
        hundredsDigit = -1;
        tensDigit = -1;
        unitsDigit = -1;
    }

    public boolean isComplete() {
        return hundredsDigit != -1 && tensDigit != -1 && unitsDigit != -1;
    }

    public int getRequestedChannelNumber() {
        int channelNumber = 0;
        // The >0 tests skip empty (-1) slots, and a zero digit adds nothing either way, so keys 0,
        // 4, 2 yield 42.
        if (hundredsDigit > 0) {
            channelNumber += (hundredsDigit * 100);
        }

        if (tensDigit > 0) {
            channelNumber += (tensDigit * 10);
        }

        if (unitsDigit > 0) {
            channelNumber += unitsDigit;
        }

        return channelNumber;
    }

    public String getRequestedChannelNumberFormatted() {
        String formattedNumber = "";
        // Empty slots print as dashes, so after keys 4, 2 this returns "-42".
        if (hundredsDigit > -1) {
            formattedNumber += String.valueOf(hundredsDigit);
        } else {
            formattedNumber += "-";
        }

        if (tensDigit > -1) {
            formattedNumber += String.valueOf(tensDigit);
        } else {
            formattedNumber += "-";
        }

        if (unitsDigit > -1) {
            formattedNumber += String.valueOf(unitsDigit);
        } else {
            formattedNumber += "-";
        }

        return formattedNumber;
    }
}

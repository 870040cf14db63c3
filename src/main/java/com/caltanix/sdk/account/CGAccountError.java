/*
 * Factory methods for the account removal errors, numbered 1401 to 1410 in declaration order. None
 * is registered in CGError's KNOWN map, so CGError.fromCode(1401) builds a generic "Server error
 * 1401" error rather than returning one of these.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;

/**
 * Errors of the account removal flow. Each call gives a new CGError, so a caller may set its
 * extra without touching other users.
 */
public class CGAccountError {

    public static CGError AccountTypeError() {
        return CGError.createUnKnowError(1401, "Account type error");
    }

    public static CGError CGAccountTypeListIsNull() {
        return CGError.createUnKnowError(1402, "Account type list is empty");
    }

    public static CGError CGErrorMissingParams() {
        return CGError.createUnKnowError(1403, "Missing parameters");
    }

    public static CGError CGUserCancels() {
        return CGError.createUnKnowError(1404, "User cancelled");
    }

    public static CGError CurrentAccountStatus() {
        return CGError.createUnKnowError(1405, "The account's removal status does not allow this");
    }

    public static CGError EmailFormatIncorrect() {
        return CGError.createUnKnowError(1406, "Email format is incorrect");
    }

    public static CGError EmailIsNull() {
        return CGError.createUnKnowError(1407, "Email is empty");
    }

    public static CGError IncorrectDeletionProcess() {
        return CGError.createUnKnowError(1408, "Incorrect deletion process");
    }

    public static CGError MissingDeletionDetails() {
        return CGError.createUnKnowError(1409, "Missing deletion details");
    }

    public static CGError UnmatchedSocialType() {
        return CGError.createUnKnowError(1410, "No matching social type");
    }
}

package com.xiaomi.accountsdk.activate;

/**
 * Stand-in for the Xiaomi account SDK's CloudServiceFailureException: the activation service
 * failed to answer.
 */
public class CloudServiceFailureException extends Exception {
}

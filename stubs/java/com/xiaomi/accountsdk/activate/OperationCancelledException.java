package com.xiaomi.accountsdk.activate;

/**
 * Stand-in for the Xiaomi account SDK's OperationCancelledException: a request that was cancelled
 * before it had a result.
 */
public class OperationCancelledException extends Exception {
}

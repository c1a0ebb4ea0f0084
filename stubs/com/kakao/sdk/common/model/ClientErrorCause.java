// Stand-in for the Kakao SDK v2: why a client-side error happened.
package com.kakao.sdk.common.model;

public enum ClientErrorCause {
    Cancelled,
    TokenNotFound
}

package com.albetor.somtodo.kakao;

import com.albetor.somtodo.api.ApiResult;

/**
 * Reply to a Kakao withdraw; only the status fields, code 200 on success.
 */
public class KakaoWithdraw extends ApiResult {
}

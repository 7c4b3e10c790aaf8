/*
 * Serializable holder for the forgetToken and userCode of a password reset. update copies both
 * fields from another instance, overwriting with nulls as well; a null argument throws
 * NullPointerException.
 */
package com.solmeno.id3.sdk;

import java.io.Serializable;

public class ResetPwdData implements Serializable, Cloneable {

    private String forgetToken;
    private String userCode;

    public String getForgetToken() {
        return forgetToken;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setForgetToken(String forgetToken) {
        this.forgetToken = forgetToken;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    private static final long serialVersionUID = 7357891241115570167L;

    public void update(ResetPwdData resetPwdData) {
        this.forgetToken = resetPwdData.getForgetToken();
        this.userCode = resetPwdData.getUserCode();
    }
}

package com.solmeno.id3.sdk.data;

import com.solmeno.id3.sdk.data.response.UserInfoResponse;
import com.solmeno.id3.sdk.data.response.UserTokenResponse;

import java.io.Serializable;

/**
 * The signed-in account: its tokens and profile. Stored as JSON in the "user" preference.
 */
public class User implements Serializable {
    private static final long serialVersionUID = -5083478402836129645L;

    private String userCode;//用户编号，也是局域网通信密钥的来源
    private String email;//登录邮箱
    private String logo;//头像地址
    private String accessToken;
    private String refreshToken;

    public User() {
        super();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getEmail() {
        return email;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    /**
     * Takes the profile (code, email, logo) from a user info reply; the tokens are left alone.
     */
    public void updateUserInfo(UserInfoResponse response) {
        User info = response.getUser();
        if (info != null) {
            this.userCode = info.userCode;
            this.email = info.email;
            this.logo = info.logo;
        }
    }

    /**
     * Takes both tokens from a token reply.
     */
    public void updateUserToken(UserTokenResponse response) {
        this.accessToken = response.getAccessToken();
        this.refreshToken = response.getRefreshToken();
    }
}

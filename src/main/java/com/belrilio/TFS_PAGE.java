/*
 * Holds the web addresses the app uses: two full domains, page paths meant to be appended to a
 * domain, and full push endpoints, each read through getValue.
 */
package com.belrilio;

/**
 * 앱에서 사용하는 주소 목록.
 * 도메인과 PUSH 주소는 전체 주소, 나머지 페이지는 도메인 뒤에 붙는 경로.
 */
public enum TFS_PAGE {
    APP_DOMAIN("http://www.shop.example"),
    DEV_DOMAIN("http://dev.shop.example"),

    INTRO("/m/intro.jsp"),
    INDEX("/m/index.jsp"),
    MY_INDEX("/m/mall/mypage/my-main.jsp"),
    SETTING("/m/mall/mypage/setting.jsp"),
    AUTHORITY("/m/authority.jsp"),
    /**
     * The path ends with "code=", so the scanned code is appended as it is; LinkTest expects
     * DOMAIN + this path + "8801234567890" after a scan.
     */
    BARCODE_REQUEST_URL("/m/mall/goods/barcode.jsp?code="),
    VERSION_CHECK("/m/app/version-check.jsp"),

    PUSH_REGIST("http://www.shop.example/m/app/push-regist.jsp"),
    DEV_PUSH_REGIST("http://dev.shop.example/m/app/push-regist.jsp"),
    PUSH_REDIRECT("http://www.shop.example/m/app/push-redirect.jsp"),
    DEV_PUSH_REDIRECT("http://dev.shop.example/m/app/push-redirect.jsp"),
    PUSH_RECEIVE("http://www.shop.example/m/app/push-receive.jsp");

    private final String value;

    TFS_PAGE(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Holds build switches and the base URL lists the app talks to, each wrapped in an Alternative
 * with a name, two numbers and candidate URLs. Every URL passes through backend, so setting the
 * nortarix.backend system property before this class loads points all of them at one host.
 */
package com.nortarix.android.newhttp;

import com.nortarix.android.utils.Alternative;

/**
 * 包含所有相关URL
 */
public class HttpUtils_2 {
    /**
     * Fixed switches, both false here.
     */
    public static final boolean STAGE = false;
    public static final boolean DEBUG = false;

    public static final long MY_PRODUCT_ORDERS_CHANNEL_ID = 1150388L; // 我的商品的channel id


    /**
     * 后端地址的设置：系统属性 nortarix.backend（如 http://127.0.0.1:8080）给出时，所有接口都指向它
     */
    public static final String BACKEND = System.getProperty("nortarix.backend");

    /**
     * 有后端设置时，把 url 的协议和主机换成设置的地址
     */
    public static String backend(String url) {
        return BACKEND == null || url == null ? url : url.replaceFirst("^https?://[^/]+", BACKEND);
    }

    /**
     * The last entry is the backend's host when the property is set, and otherwise a repeat of the
     * third host, so the array always has four entries.
     */
    public static final String[] OFFICAL_HOSTS = {
            "appcorp.example",
            "appmain.example",
            "appinc.example",
            BACKEND == null ? "appinc.example" : java.net.URI.create(BACKEND).getHost()
    };

    /**
     * 12 * 60 * 60 * 1000 is 43,200,000 ms, or twelve hours. The lists below all pass 0 for both
     * numbers.
     */
    public static final Alternative<String> BASE_URLS = new Alternative<String>("BASE_URLS", 4, 12 * 60 * 60 * 1000,
            new String[]{
                    backend("https://v2.appmain.example"),
                    backend("http://v2.appmain.example"),
                    null,
            });

    /**
     * The first five lists each end with a null entry after their two URLs.
     */
    public static final Alternative<String> CHAT_BASE_URLS = new Alternative<String>("CHAT_BASE_URLS", 0, 0, new String[]{
            backend("http://api-im-prd-xs.appcorp.example"),
            backend("http://api-im-prd-xs.appcorp.example"),
            null,
    });

    public static final Alternative<String> PAYMENT_BASE_URLS = new Alternative<String>("PAYMENT_BASE_URLS", 0, 0, new String[]{
            backend("http://payment.appcorp.example"),
            backend("http://payment.appcorp.example"),
            null,
    });


    public static final Alternative<String> RADIO_BASE_URLS = new Alternative<String>("RADIO_BASE_URLS", 0, 0, new String[]{
            backend("http://mobile.appcorp.example"),
            backend("http://mobile.appcorp.example"),
            null,
    });

    public static final Alternative<String> SEARCH_BASE_URLS = new Alternative<String>("SEARCH_BASE_URLS", 0, 0, new String[]{
            backend("http://search.appcorp.example"),
            backend("http://search.appcorp.example"),
            null,
    });

    public static final Alternative<String> ANALYTIC_BASE_URLS = new Alternative<String>("ANALYTIC_BASE_URLS", 0, 0, new String[]{
            backend("http://analytics.appcorp.example"),
            backend("http://analytics.appcorp.example"),
            null,
    });


    /**
     * The last three lists each hold a single URL with no trailing null entry.
     */
    public static final Alternative<String> BASE_URLS_V3 = new Alternative<String>("BASE_URLS_V3", 0, 0,
            new String[]{backend("https://v3.appmain.example")});

    public static final Alternative<String> BASE_URLS_CHATROOM = new Alternative<String>("BASE_URLS_CHATROOM", 0, 0,
            new String[]{backend("https://im-xs.appmain.example")});

    public static final Alternative<String> BASE_URLS_V4 = new Alternative<String>("BASE_URLS_V4", 0, 0,
            new String[]{backend("http://v4.stage.appmain.example")});

}

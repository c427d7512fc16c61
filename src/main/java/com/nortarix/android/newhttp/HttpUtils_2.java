package com.nortarix.android.newhttp;

import com.nortarix.android.utils.Alternative;

/**
 * 包含所有相关URL
 */
public class HttpUtils_2 {
    public static final boolean STAGE = false;
    public static final boolean DEBUG = false;

    public static final long MY_PRODUCT_ORDERS_CHANNEL_ID = 1150388L; // 我的商品的channel id


    public static final String[] OFFICAL_HOSTS = {
            "appcorp.example",
            "appmain.example",
            "appinc.example"
    };

    public static final Alternative<String> BASE_URLS = new Alternative<String>("BASE_URLS", 4, 12 * 60 * 60 * 1000,
            new String[]{
                    "https://v2.appmain.example",
                    "http://v2.appmain.example",
                    null,
            });

    public static final Alternative<String> CHAT_BASE_URLS = new Alternative<String>("CHAT_BASE_URLS", 0, 0, new String[]{
            "http://api-im-prd-xs.appcorp.example",
            "http://api-im-prd-xs.appcorp.example",
            null,
    });

    public static final Alternative<String> PAYMENT_BASE_URLS = new Alternative<String>("PAYMENT_BASE_URLS", 0, 0, new String[]{
            "http://payment.appcorp.example",
            "http://payment.appcorp.example",
            null,
    });


    public static final Alternative<String> RADIO_BASE_URLS = new Alternative<String>("RADIO_BASE_URLS", 0, 0, new String[]{
            "http://mobile.appcorp.example",
            "http://mobile.appcorp.example",
            null,
    });

    public static final Alternative<String> SEARCH_BASE_URLS = new Alternative<String>("SEARCH_BASE_URLS", 0, 0, new String[]{
            "http://search.appcorp.example",
            "http://search.appcorp.example",
            null,
    });

    public static final Alternative<String> ANALYTIC_BASE_URLS = new Alternative<String>("ANALYTIC_BASE_URLS", 0, 0, new String[]{
            "http://analytics.appcorp.example",
            "http://analytics.appcorp.example",
            null,
    });


    public static final Alternative<String> BASE_URLS_V3 = new Alternative<String>("BASE_URLS_V3", 0, 0,
            new String[]{"https://v3.appmain.example"});

    public static final Alternative<String> BASE_URLS_CHATROOM = new Alternative<String>("BASE_URLS_CHATROOM", 0, 0,
            new String[]{"https://im-xs.appmain.example"});

    public static final Alternative<String> BASE_URLS_V4 = new Alternative<String>("BASE_URLS_V4", 0, 0,
            new String[]{"http://v4.stage.appmain.example"});

}

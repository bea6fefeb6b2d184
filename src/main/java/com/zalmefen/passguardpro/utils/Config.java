package com.zalmefen.passguardpro.utils;

public class Config {
     /**
      * Endpoints are appended to this base, so keep the trailing slash.
      */
     public static final String BASE_URL = "https://license-server.example/passguardpro-api/";
     public static final String VERIFY_URL = BASE_URL + "verify.php";
     public static final String ACTIVATE_URL = BASE_URL + "activate.php";
}

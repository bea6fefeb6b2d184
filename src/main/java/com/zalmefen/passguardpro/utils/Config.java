package com.zalmefen.passguardpro.utils;

public class Config {
     /**
      * Endpoints are appended to this base, so keep the trailing slash. The JVM system property
      * passguardpro.baseUrl replaces it (runs and tests point it at a server on this machine).
      */
     public static final String BASE_URL = System.getProperty("passguardpro.baseUrl", "https://license-server.example/passguardpro-api/");
     public static final String VERIFY_URL = BASE_URL + "verify.php";
     public static final String ACTIVATE_URL = BASE_URL + "activate.php";
}

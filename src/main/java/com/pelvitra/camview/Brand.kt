/*
 * Lists the supported camera families, each with a display label and a French setup hint giving
 * the RTSP paths for the main and secondary streams.
 */
package com.pelvitra.camview

enum class Brand(val label: String, val hint: String) {
    DAHUA("Dahua / Imou / Amcrest",
        "Caméra seule : canal 1. Sur un NVR/XVR Dahua, canal = numéro de la caméra.\nURL : /cam/realmonitor?channel=N&subtype=0 (principal) / 1 (secondaire)"),
    HIKVISION("Hikvision / HiLook / EZVIZ",
        "Canal N → /Streaming/Channels/N01 (principal) et N02 (secondaire).\nEZVIZ : activez RTSP dans l'app ; le mot de passe = code de vérification (étiquette)."),
    UNIVIEW("Uniview (UNV)",
        "URL : /unicast/cN/s0/live (principal) et s1 (secondaire)."),
    REOLINK("Reolink",
        "URL : /h264Preview_01_main et _sub. RTSP doit être activé (Réseau → Avancé → Ports)."),
    TAPO("TP-Link Tapo / VIGI",
        "Créez un « compte caméra » dans l'app Tapo (Paramètres avancés) et utilisez-le ici.\nURL : /stream1 (principal) et /stream2 (secondaire)."),
    /**
     * Unlike the other hints, this path carries the user name and password inside the URL itself.
     */
    XMEYE("Xiongmai / XMeye / iCSee",
        "Canal N → /user=…&password=…&channel=N&stream=0.sdp (principal) / stream=1 (secondaire).\nONVIF souvent sur le port 8899."),
    /**
     * The NVR path uses N minus one, so channel 1 maps to 0 there.
     */
    HANWHA("Hanwha / Samsung Wisenet",
        "Caméra : /profile2/media.smp (principal), /profile3/media.smp (secondaire). NVR : /LiveChannel/(N\u22121)/media.smp."),
    AXIS("Axis",
        "URL : /axis-media/media.amp?camera=N (principal), avec une résolution réduite pour le secondaire."),
    AJAX("Ajax",
        "Collez l'URL RTSP fournie par la caméra ou le NVR Ajax (voir l'app Ajax / la notice du modèle).\nIdentifiant et mot de passe sont ajoutés automatiquement s'ils ne sont pas dans l'URL."),
    CUSTOM("Autre marque / URL personnalisée",
        "Collez l'URL RTSP complète, ex. rtsp://192.168.1.50:554/live/ch0\nIdentifiant et mot de passe sont ajoutés automatiquement s'ils ne sont pas dans l'URL.");

    /**
     * True only for AJAX and CUSTOM, the two entries whose hints ask the user to paste the full
     * RTSP URL; all others return false.
     */
    val usesCustomUrl: Boolean get() = this == AJAX || this == CUSTOM
}

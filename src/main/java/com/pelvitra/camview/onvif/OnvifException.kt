package com.pelvitra.camview.onvif

/** Erreur de configuration ONVIF (refus, service absent) : pas de nouvel essai réseau. */
class OnvifException(message: String) : Exception(message)

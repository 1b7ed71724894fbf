package net.dalsalix.mc.model;

import java.io.Serializable;

/**
 * Google sign-in settings of the server config.
 */
public class GoogleAuthConfig implements Serializable {
}

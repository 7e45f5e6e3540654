package com.ibm.jsse2;

/**
 * A record of the SSL/TLS record layer.
 */
interface SSLRecord {
}

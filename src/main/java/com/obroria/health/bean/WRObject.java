package com.obroria.health.bean;

import java.io.Serializable;

/**
 * Common base of the server beans.
 */
public class WRObject implements Serializable {
}

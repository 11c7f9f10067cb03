/*
 * Empty Serializable base carrying only a fixed serialVersionUID; Program extends it and so
 * becomes serializable.
 */
package com.ys.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {
	private static final long serialVersionUID = 4005444279240910980L;
}

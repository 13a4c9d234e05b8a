/*
 * Pairs a path with a byte array as given; asFilename(false) keeps only the last name element
 * through File.getName, e.g. "a/b.txt" gives "b.txt".
 */
package com.zalralix.util;

import java.io.File;

/**
 * A file held in memory.
 */
public class McFileResource {

	private final String path;
	private final byte[] contents;

	public McFileResource(String path, byte[] contents) {
		this.path = path;
		this.contents = contents;
	}

	public byte[] getContents() {
		return contents;
	}

	/**
	 * @return the path, or with withPath false only its last name
	 */
	public String asFilename(boolean withPath) {
		return withPath ? path : new File(path).getName();
	}

}

/*
 * Declares read access to system configuration: the system's natures, file paths, URLs and
 * property values looked up by key and optionally by nature, the key sets for each kind of lookup,
 * and email settings.
 */
package com.zalralix.toolkit.configuration.info;

import com.zalralix.util.MiKey;
import com.zalralix.util.MiOpt;
import com.zalralix.util.typesafe.MiSet;

import java.io.File;

public interface MiConfigurationInfo {

	MiKey getSystemNature();

	MiSet<MiKey> getSystemNatures(); // a system may have multiple natures

	File getFilePath(MiKey id, String nature);

	File getFilePath(MiKey id, String nature, String docType);

	MiSet<MiKey> getFilePathReferences();

	/**
	 * Opt variants return MiOpt, so a caller can test for a missing entry.
	 */
	MiOpt<File> getFilePathOpt(MiKey idIn);

	MiOpt<File> getFilePathOpt(MiKey id, String aNature);

	String getUrl(MiKey id, String nature);

	MiOpt<String> getUrlOpt(MiKey id);

	MiSet<MiKey> getUrlReferences();

	String getPropertyValue(MiKey id, String nature);

	MiOpt<String> getPropertyValueOpt(MiKey id);

	MiSet<MiKey> getPropertyValueReferences();

	interface MiEmailConfiguration {
		MiOpt<MiMailServer> getMailServer();

		MiOpt<String> getEmailTo();

		MiOpt<String> getEmailFrom();

		MiOpt<String> getCharset();
	}

	/**
	 * Host address and port of the server that MiEmailConfiguration may supply.
	 */
	interface MiMailServer {
		String getAddress();

		int getPort();
	}

	MiEmailConfiguration getEmailConfiguration();

	/**
	 * Picks email settings by nature and priority.
	 */
	MiEmailConfiguration getEmailConfiguration(String aNature, int aPriority);

}

package com.pelnelin.chmshelf.notifications;

/**
 * Builds the in* interfaces a party hands to its peers.
 */
public interface IInitMVC {
	void initMVC_in_Interfaces();
}

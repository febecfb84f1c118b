package com.pelnelin.chmshelf.notifications;

/**
 * What a page model offers the shelf: its page controler and progress notification.
 */
public interface IControlerBridge {
	ControlerPageAbstract getPageControler();

	void notifyProgress();
}

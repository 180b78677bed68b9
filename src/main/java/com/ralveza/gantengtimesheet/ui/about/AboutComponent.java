/*
 * Builds one shared panel named "About" that shows an icon beside an HTML text label, flowing left
 * to right.
 */
package com.ralveza.gantengtimesheet.ui.about;

import java.awt.FlowLayout;

import javax.swing.ImageIcon;

import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXPanel;

public class AboutComponent extends JXPanel{
	
	private static AboutComponent instance;
	final String text = "<html>Ganteng Timesheet 1.04<br>(c) Jordan Example 2010-2011. All rights reserved.</html>";
	
	/**
	 * Creates the panel on the first call; synchronized so two simultaneous first calls cannot
	 * build two panels.
	 */
	public static synchronized AboutComponent getInstance(){
		if(instance==null){
			instance = new AboutComponent();
		}
		return instance;
	}
	
	private AboutComponent(){
		setName("About");
		setLayout(new FlowLayout(FlowLayout.LEFT));
		JXLabel iconLabel = new JXLabel(new ImageIcon("img/icon.png"));
		JXLabel textLabel = new JXLabel(text);
		textLabel.setVerticalAlignment(JXLabel.TOP);
		add(iconLabel);
		add(textLabel);
	}
}

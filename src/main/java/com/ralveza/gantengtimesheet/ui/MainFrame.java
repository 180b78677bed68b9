/*
 * Holds the application's single main window. init sizes and centers it, then fills it with a menu
 * bar above a tabbed pane holding the timesheet, configuration and about components, each taken
 * from its own getInstance.
 */
package com.ralveza.gantengtimesheet.ui;

import com.ralveza.gantengtimesheet.ui.about.AboutComponent;
import com.ralveza.gantengtimesheet.ui.config.ConfigurationComponent;
import com.ralveza.gantengtimesheet.ui.timesheet.TimesheetComponent;

import java.awt.BorderLayout;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

import org.jdesktop.swingx.JXFrame;

public final class MainFrame extends JXFrame {

	private static MainFrame instance;

	public static synchronized MainFrame getInstance() {
		if (instance == null)
			instance = new MainFrame();
		return instance;
	}

	private final JMenuBar menubar = new JMenuBar();
	private final JTabbedPane tabbedPane = new JTabbedPane();
	
	private MainFrame() {}

	/**
	 * The constructor does no setup, so this builds the window. The position centers the 650x768
	 * frame after taking 32 more pixels off the screen height, so a 1920x1080 screen gives x 635
	 * and y 140.
	 */
	public void init() {

		setTitle("Ganteng Timesheet");
		setSize(650, 768);
		setIconImage(new ImageIcon("img/icon.png").getImage());
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		setLocation((toolkit.getScreenSize().width - 650) / 2, (toolkit.getScreenSize().height - 768 - 32) / 2);
		setLayout(new BorderLayout());

		loadComponents();
	}
	
	private void loadComponents(){
		add(menubar, BorderLayout.NORTH);
		add(tabbedPane, BorderLayout.CENTER);

		tabbedPane.add(TimesheetComponent.getInstance());
		tabbedPane.add(ConfigurationComponent.getInstance());
		tabbedPane.add(AboutComponent.getInstance());
	}
}

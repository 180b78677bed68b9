/*
 * Runs a modal stopwatch dialog whose counted seconds become a timesheet record when the window is
 * closed. A one-second Swing timer increments the count and redraws the large clock label. Start
 * toggles the timer, Reset stops and zeroes it, and Minimize hides the dialog and iconifies the
 * main frame without stopping it. On closing, the seconds are converted to hours and either added
 * to the timesheet's last row or written to a new row, then saved.
 */
package com.ralveza.gantengtimesheet.ui.timesheet;

import com.ralveza.gantengtimesheet.config.Config;
import com.ralveza.gantengtimesheet.db.RecordEntity;
import com.ralveza.gantengtimesheet.ui.MainFrame;
import com.ralveza.gantengtimesheet.ui.util.FixedLengthDocument;
import com.ralveza.gantengtimesheet.ui.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.Border;

import org.jdesktop.swingx.JXButton;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.VerticalLayout;

public class TimerDialog extends JDialog {
	
	// Duration in seconds
	private int elapsed=0;
	/**
	 * Fires every 1000 ms on the Swing event thread, so elapsed and the label change on the same
	 * thread as the button handlers.
	 */
	private final Timer timer = new Timer(1000, new ActionListener() {
		
	
		public void actionPerformed(ActionEvent e) {
			elapsed += 1;
			updateLabel();
		}
	});
	private final JXButton btnStart = new JXButton("Start"), btnReset, btnMinimize;
	private final JTextField txtDescription;
	private final JCheckBox chkUpdate;
	private final JXLabel label;
	
	
	public TimerDialog(){
		btnStart.setMnemonic(KeyEvent.VK_S);
		
		btnReset= new JXButton("Reset");
		btnReset.setMnemonic(KeyEvent.VK_R);
		
		btnMinimize=new JXButton("Minimize");
		btnMinimize.setMnemonic(KeyEvent.VK_M);
		
		txtDescription = new JTextField();
		txtDescription.setDocument(new FixedLengthDocument(255));
		
		chkUpdate=new JCheckBox("Add duration to last row");
		
		label = new JXLabel("00:00:00",JXLabel.CENTER);
		Border border = BorderFactory.createLineBorder(Color.black);
		label.setBorder(border);
		label.setFont(new Font("Dialog",Font.PLAIN, 80));
		
		setTitle("Timer");
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setSize(new Dimension(500,200));
	
		addComponents();
		
		addListeners();
		
		// Modal, so while shown it blocks input to the application's other windows until it is
		// hidden or disposed.
		setModal(true);
	}
	
	private void addComponents(){
		setLayout(new BorderLayout());
		
		Util.setFixedSize(btnStart, new Dimension(100,30));
		Util.setFixedSize(btnReset, new Dimension(100,30));
		Util.setFixedSize(btnMinimize, new Dimension(100,30));
		
		getRootPane().setDefaultButton(btnStart);
		
		JXPanel panel = new JXPanel();
		panel.setLayout(new VerticalLayout(5));
		
		
		panel.add(Util.createBoxLayoutPanel(
				BoxLayout.X_AXIS,btnStart, btnReset,
				Box.createHorizontalGlue(),
				chkUpdate,
				Box.createHorizontalGlue(),
				btnMinimize
				));
		panel.add(Util.createBoxLayoutPanel(
				BoxLayout.X_AXIS, new JXLabel("Description: "),txtDescription));
		add(panel,BorderLayout.NORTH);
		add(label);
		
	}
	
	private void updateLabel(){
		label.setText(formatDuration(elapsed));
	}
	
	private void addListeners(){
		chkUpdate.addActionListener(new ActionListener(){
			// Holds the description typed before ticking the box and restores it when the box is
			// unticked; the box starts unticked, so this is set before it is read.
			String previous;
			public void actionPerformed(ActionEvent e) {
				RecordEntity recordEntity;
				if(chkUpdate.isSelected()){
					previous=txtDescription.getText();
					recordEntity=TimesheetComponent.getInstance().getLastRowRecordEntity();
					if(recordEntity!=null){
						txtDescription.setText(recordEntity.getDescription());
					}
				}else{
					txtDescription.setText(previous);
				}
			}
		});
		
		btnStart.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				
				String text="";
				int mnemonic=KeyEvent.VK_SPACE;
				
				if(timer.isRunning()){
					timer.stop();
				}else{
					timer.start();
				}
				// State is read after the toggle: a running timer shows Pause, a stopped one shows
				// Continue.
				if(timer.isRunning()){
					text="Pause";
					mnemonic=KeyEvent.VK_P;
				}else{
					text="Continue";
					mnemonic=KeyEvent.VK_C;
				}
				
				btnStart.setText(text);
				btnStart.setMnemonic(mnemonic);
			}
		});
		
		btnReset.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Leaves the description and checkbox as they are; only the count and the Start
				// button return to their initial state.
				timer.stop();
				elapsed=0;
				updateLabel();
				btnStart.setText("Start");
				btnStart.setMnemonic(KeyEvent.VK_S);
			}
		});
		
		addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e) {
				// The stopwatch stops with the dialog, which is disposed on close.
				timer.stop();
				
				if(elapsed==0){
					// if no time has been counted, then nothing needs to be done
					// when the timerDialog windows is closed
					return;
				}
				
				double duration;
				Double rate=null;
				RecordEntity recordEntity;
				// With the box ticked and a last row present, its duration and rate are kept and
				// the elapsed time is added; otherwise a new record starts from zero hours.
				if(chkUpdate.isSelected()){
					recordEntity=TimesheetComponent.getInstance().getLastRowRecordEntity();
					if(recordEntity==null){
						// in this case, user has intended to UPDATE last row, but no last row exists
						// so we create a new one for him
						recordEntity=TimesheetComponent.getInstance().getNewRecordEntity();
						duration=0;
					}else{
						duration=recordEntity.getDuration();
						rate=recordEntity.getRate();
					}
						
				}else{
					recordEntity =TimesheetComponent.getInstance().getNewRecordEntity();
					duration=0;
				}
				// New records, and last rows whose rate is null, take the configured default rate.
				if(rate==null){
					rate=Config.getDefaultRate();
				}
					
				// The date is replaced with the timesheet's selected date even when an existing
				// row is updated.
				recordEntity.setDate(TimesheetComponent.getInstance().getSelectedDate());
				// Seconds become hours through a double division: a last row of 1.5 h plus 1800 s
				// gives 1.5 + 0.5 = 2.0 h; without the cast, 1800/3600 would be 0.
				recordEntity.setDuration(duration+((double)elapsed/3600));
				recordEntity.setDescription(txtDescription.getText());
				recordEntity.setRate(rate);
				recordEntity.setUpdated(new Date());
				recordEntity.save();
			}
			
		});
		
		btnMinimize.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Hiding does not fire windowClosing, so the timer keeps counting and nothing is
				// saved until the dialog is later closed.
				TimerDialog.this.setVisible(false);
				MainFrame.getInstance().setState(JFrame.ICONIFIED);
			}
		});
	}
	
	/**
	 * Splits seconds into hours, minutes and seconds, zero-padding each below ten: 3725 gives 5 s,
	 * 62 % 60 = 2 min and 1 h, so "01:02:05"; hours of 100 or more print all their digits.
	 */
	private String formatDuration(long duration){
		StringBuffer buffer=new StringBuffer(8);
		long secs, mins, hours;
		
		secs=duration;
		secs%=60;
		mins=duration/=60;
		mins%=60;
		hours=duration/=60;
		if(hours/10==0){
			buffer.append('0');
			
		}
		buffer.append(hours);
		buffer.append(':');
		if(mins/10==0){
			buffer.append('0');
			
		}
		buffer.append(mins);
		buffer.append(':');
		if(secs/10==0){
			buffer.append('0');
			
		}
		buffer.append(secs);

		return buffer.toString();
	}
	
	public int getElapsed(){
		return elapsed;
	}
	
	public String getDescription(){
		// Returns the description with surrounding whitespace removed; the record saved on close
		// uses the untrimmed text.
		return txtDescription.getText().trim();
	}
	
	public boolean isUpdateLastRow(){
		return chkUpdate.isSelected();
	}

}

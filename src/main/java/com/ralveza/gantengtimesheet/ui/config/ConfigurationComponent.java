/*
 * Builds one shared settings panel of five labeled fields, each named after a configuration key.
 * On construction the fields are named, laid out in a two-column grid and filled from the
 * configuration collection by those names. One focus listener then selects a field's text when it
 * gains focus, and writes the text back to the matching entry and saves it when focus leaves.
 * Field names are the only link between a widget and its stored setting.
 */
package com.ralveza.gantengtimesheet.ui.config;

import com.ralveza.gantengtimesheet.db.ConfigEntity;
import com.ralveza.gantengtimesheet.db.ConfigEntityCollection;
import com.ralveza.gantengtimesheet.ui.util.NumberDocument;

import java.awt.FlowLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXPanel;

public class ConfigurationComponent extends JXPanel{

	
	private static ConfigurationComponent instance;
	
	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls share one panel.
	 */
	public static synchronized ConfigurationComponent getInstance(){
		if(instance==null){
			instance = new ConfigurationComponent();
		}
		return instance;
	}
	
	JXLabel lblDefaultRate = new JXLabel("Default Rate");
	JTextField txtDefaultRate=new JTextField(15);
	
	JXLabel lblDefaultReportDuration = new JXLabel("Default Report Duration");
	JTextField txtDefaultReportDuration=new JTextField(15);
	
	JXLabel lblFrom = new JXLabel("From");
	JTextArea txtFrom=new JTextArea(7,45);
	JScrollPane fromPane=new JScrollPane(txtFrom);
	
	JXLabel lblTo = new JXLabel("To");
	JTextArea txtTo=new JTextArea(7,45);
	JScrollPane toPane=new JScrollPane(txtTo);
	
	JXLabel lblNotes = new JXLabel("Notes");
	JTextArea txtNotes=new JTextArea(4,45);
	JScrollPane notesPane=new JScrollPane(txtNotes);
	
	/**
	 * Shared by all five fields; it finds which setting to save only through the source
	 * component's name.
	 */
	private final FocusListener focusAdapter;
	
	private ConfigurationComponent(){
		// The name is the lookup key used both when loading values in addComponents and when
		// saving in focusLost, so it must be set before either runs.
		txtDefaultRate.setName(ConfigEntityCollection.Config.DEFAULT_RATE.name);
		txtDefaultRate.setDocument(new NumberDocument(false,Double.class));
		
		txtDefaultReportDuration.setName(ConfigEntityCollection.Config.DEFAULT_REPORT_DURATION.name);
		txtDefaultReportDuration.setDocument(new NumberDocument(false,Integer.class));

		txtFrom.setName(ConfigEntityCollection.Config.FROM.name);
		
		txtTo.setName(ConfigEntityCollection.Config.TO.name);
		
		txtNotes.setName(ConfigEntityCollection.Config.NOTES.name);
		
		focusAdapter = new FocusListener(){
			@Override
			public void focusGained(FocusEvent e) {
				// The cast holds because addListeners attaches this listener only to text fields
				// and text areas.
				JTextComponent field = (JTextComponent) e.getSource();
				field.selectAll();
			}
	
			@Override
			public void focusLost(FocusEvent e) {
				if(!(e.getSource() instanceof JTextComponent))
					return;
				
				JTextComponent field=(JTextComponent) e.getSource();
				// Saves on every focus loss, even if the text is unchanged; a name with no
				// matching entry is skipped without saving.
				ConfigEntity configEntity = ConfigEntityCollection.getInstance().getConfigEntity(field.getName());
				if(configEntity!=null){
					configEntity.setValue(field.getText());
					configEntity.save();
				}
			}
		};
		
		setName("Configuration");
		// addComponents must follow the setName calls above because it loads each value by field
		// name.
		addComponents();
		addListeners();
	}

	private void addComponents(){
		setLayout(new FlowLayout(FlowLayout.LEFT));
		
		JXPanel panel = new JXPanel();
		GroupLayout layout = new GroupLayout(panel);
		layout.setAutoCreateGaps(true);
		// Horizontally two columns: labels in the first and their fields in the second, both
		// left-aligned.
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblDefaultRate)
						.addComponent(lblDefaultReportDuration)
						.addComponent(lblFrom)
						.addComponent(lblTo)
						.addComponent(lblNotes))
				.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(txtDefaultRate)
						.addComponent(txtDefaultReportDuration)
						.addComponent(fromPane)
						.addComponent(toPane)
						.addComponent(notesPane))
						);
		
		
		// Vertically one row per setting, each label sharing a baseline with its field or scroll
		// pane.
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblDefaultRate)
						.addComponent(txtDefaultRate))
				.addGroup(layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblDefaultReportDuration)
						.addComponent(txtDefaultReportDuration))
				.addGroup(layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblFrom)
						.addComponent(fromPane))
				.addGroup(layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblTo)
						.addComponent(toPane))
				.addGroup(layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblNotes)
						.addComponent(notesPane))
				);
		
		panel.setLayout(layout);
		
		
		add(panel);
		
		// Fills each field from the stored entry whose name matches the field's name.
		ConfigEntityCollection instance = ConfigEntityCollection.getInstance();
		txtDefaultRate.setText(instance.getConfigEntity(txtDefaultRate.getName()).getValue());
		txtDefaultReportDuration.setText(instance.getConfigEntity(txtDefaultReportDuration.getName()).getValue());
		txtFrom.setText(instance.getConfigEntity(txtFrom.getName()).getValue());
		txtTo.setText(instance.getConfigEntity(txtTo.getName()).getValue());
		txtNotes.setText(instance.getConfigEntity(txtNotes.getName()).getValue());
	}
	
	private void addListeners(){
		// The same listener on every field, so all five persist the same way.
		txtDefaultRate.addFocusListener(focusAdapter);
		txtDefaultReportDuration.addFocusListener(focusAdapter);
		txtFrom.addFocusListener(focusAdapter);
		txtTo.addFocusListener(focusAdapter);
		txtNotes.addFocusListener(focusAdapter);
	}
}

package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.Painter;
import javax.swing.UIDefaults;
import javax.swing.plaf.SpinnerUI;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapComboBoxUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapSpinnerUi;

/**
 * Colours and state-keyed painter entries for combo boxes, spinners and text fields, all written
 * into one UIDefaults table.
 */
public class BookmapUiDefaults
{

    private static final Color mediumSlate = new Color(89,102,109);
    private static final Color darkColor = new Color(72,92,102);
    private static final Color charcoal = new Color(67,84,92);
    private static final Color errorColor = new Color(198,123,123);
    
    public static final Color colorSlate = new Color(69,90,100);
    public static final Color accentColor = new Color(67,92,104);
    public static final Color colorGray = new Color(115,130,138);
    public static final Color disabledTextColor = BookmapUiDefaults.mutedTextColor;
    /**
     * An alpha of 220 of 255 leaves the white about 86% opaque.
     */
    public static final Color overlayColor = new Color(255, 255, 255, 220);
    private static final Color baseTextColor = BookmapUiDefaults.defaultTextColor;
    
    private static final Insets checkBoxMargins = new Insets(2,0,2,0);
    /**
     * This is one shared, mutable Insets instance; code that reads it from the defaults must not
     * change it.
     */
    private static final Insets zeroMargins = new Insets(0,0,0,0);
    
    private static final UIDefaults defaults;


    /**
     * The defaults table must be assigned before this runs; a put on a null table throws
     * NullPointerException. The painters keep no state, so one instance serves every key that
     * names it.
     */
    private static void installComboBoxDefaults()
    {

        // Paints only the inner area and leaves a 2 px edge unpainted.
        Painter comboBoxArrowPainter = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			g.setColor(c.getBackground());
    			g.fillRect(2, 2, width-4, height-4);			
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			// Every painter here casts the painted object to Component; anything else throws
    			// ClassCastException.
    			this.paintByState(g, (Component)o, width, height);
    		}
    	};   
    	
    	Painter comboBoxRightArrowPainter = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			// setRenderingHints replaces every hint on g, not just antialiasing.
    			g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,  
    				RenderingHints.VALUE_ANTIALIAS_ON));
    			g.setColor(Color.WHITE);
    			// A triangle 4 px wide and 8 px tall around the centre, with its tip to the left.
    			// For a 20x20 button the points are (12,6), (8,10), (12,14).
    			int[] xpoints = new int[] { width/2+2, width/2-2, width/2+2 };
    			int[] ypoints = new int[] { height/2-4, height/2, height/2+4 };
    			g.fillPolygon(xpoints, ypoints, 3);
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	};   		
    	
    	Painter comboBoxLeftArrowPainter = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,  
    				RenderingHints.VALUE_ANTIALIAS_ON));
    			g.setColor(Color.WHITE);
    			int[] xpoints = new int[] { width/2-2, width/2+2, width/2-2 };
    			int[] ypoints = new int[] { height/2-4, height/2, height/2+4 };
    			g.fillPolygon(xpoints, ypoints, 3);
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	}; 
    	
    	// A 2 px frame in darkColor around an inner area in the component's background. For 100x24
    	// the inner rectangle is 96x20 at (2,2).
    	Painter comboBoxBoxPainter = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			g.setColor(darkColor);
    			g.fillRect(0, 0, width, height);
    			g.setColor(c.getBackground());
    			g.fillRect(2, 2, width-4, height-4);			
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	};   
    	
    	Painter comboBoxFillPainter = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			g.setColor(darkColor);
    			g.fillRect(0, 0, width, height);
    			g.setColor(c.getBackground());
    			// The inner fill starts at x=2 and runs the full width, so no right border
    			// remains, only left, top and bottom.
    			g.fillRect(2, 2, width, height-4);					
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	};  

    	Painter comboBoxBoxPainterAlt = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			g.setColor(mediumSlate);
    			g.fillRect(0, 0, width, height);
    			g.setColor(c.getBackground());
    			g.fillRect(2, 2, width-4, height-4);			
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	}; 

    	Painter comboBoxBoxPainterAlt2 = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			g.setColor(colorGray);
    			g.fillRect(0, 0, width, height);
    			g.setColor(c.getBackground());
    			g.fillRect(2, 2, width-4, height-4);			
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	};   
    	
    	Painter comboBoxBoxPainterAlt3 = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			g.setColor(c.getBackground());
    			g.fillRect(2, 2, width-4, height-4);			
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	};  


    	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Disabled+Editable].backgroundPainter", comboBoxArrowPainter);
    	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Disabled].foregroundPainter", comboBoxRightArrowPainter);
    	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Editable+Enabled].backgroundPainter", comboBoxArrowPainter);
    	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Editable+MouseOver].backgroundPainter", comboBoxArrowPainter);
    	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Editable+Pressed].backgroundPainter", comboBoxArrowPainter);
    	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Editable+Selected].backgroundPainter", comboBoxArrowPainter);
    	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Enabled].foregroundPainter", comboBoxRightArrowPainter);
    	defaults.put("ComboBox:\"ComboBox.arrowButton\"[MouseOver].foregroundPainter", comboBoxRightArrowPainter);
    	// Pressed shows the triangle with its tip on the right; every other arrow state shows the
    	// tip on the left.
    	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Pressed].foregroundPainter", comboBoxLeftArrowPainter);
    	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Selected].foregroundPainter", comboBoxRightArrowPainter);    	
		defaults.put("ComboBox[Disabled+Editable].backgroundPainter", comboBoxBoxPainter);
		defaults.put("ComboBox[Disabled+Pressed].backgroundPainter", comboBoxBoxPainter);
		defaults.put("ComboBox[Disabled].backgroundPainter", comboBoxBoxPainter);		
    	defaults.put("ComboBox:\"ComboBox.textField\"[Disabled].backgroundPainter", comboBoxFillPainter);
		defaults.put("ComboBox[Editable+Enabled].backgroundPainter", comboBoxBoxPainterAlt);
		defaults.put("ComboBox[Editable+Focused].backgroundPainter", comboBoxBoxPainterAlt2);
		defaults.put("ComboBox[Editable+MouseOver].backgroundPainter", comboBoxBoxPainterAlt2);		    	
		defaults.put("ComboBox[Editable+Pressed].backgroundPainter", comboBoxBoxPainterAlt2);	 	
		defaults.put("ComboBox[Enabled+Selected].backgroundPainter", comboBoxBoxPainterAlt2);
		defaults.put("ComboBox[Enabled].backgroundPainter", comboBoxBoxPainterAlt);		
		defaults.put("ComboBox[Focused+MouseOver].backgroundPainter", comboBoxBoxPainterAlt2);			    	
		defaults.put("ComboBox[Focused+Pressed].backgroundPainter", comboBoxBoxPainterAlt2);	
		defaults.put("ComboBox[Focused].backgroundPainter", comboBoxBoxPainterAlt2);			 
		defaults.put("ComboBox[MouseOver].backgroundPainter", comboBoxBoxPainterAlt2);	       	
		defaults.put("ComboBox[Pressed].backgroundPainter", comboBoxBoxPainterAlt2);
		defaults.put("ComboBox:\"ComboBox.textField\"[Enabled].backgroundPainter", comboBoxBoxPainterAlt3);
		defaults.put("ComboBox:\"ComboBox.textField\"[Selected].backgroundPainter", comboBoxBoxPainterAlt3);
		defaults.put("ComboBox:\"ComboBox.textField\"[Disabled].textForeground", disabledTextColor);
		
    	defaults.put("ComboBox:\"ComboBox.renderer\"[Disabled].textForeground", disabledTextColor);
    	defaults.put("ComboBox:\"ComboBox.listRenderer\"[Disabled].textForeground", disabledTextColor);
    	defaults.put("ComboBox:\"ComboBox.listRenderer\"[Selected].textForeground", Color.WHITE);	
    	defaults.put("ComboBox:\"ComboBox.listRenderer\".background", charcoal);    	
		defaults.put("ComboBox.list.background.color",colorGray);
		defaults.put("ComboBox.list.foreground.color",Color.WHITE);
    	
    	defaults.put("ComboBox:\"ComboBox.listRenderer\".contentMargins", new Insets(10,15,10,15));	
   	  	defaults.put("ComboBox.padding", new Insets(-4, 2, -4, 2));
    	// UIDefaults resolves this class name when the UI is created and calls its static
    	// createUI(JComponent), so the class must load under this name.
    	defaults.put("ComboBoxUI", NewBookmapComboBoxUi.class.getName());
    	defaults.put("ComboBox.popupInsets", zeroMargins);
  
    }

    private static void installSpinnerDefaults() {
   	 	Painter spinUp = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,  
    				RenderingHints.VALUE_ANTIALIAS_ON));
    			g.setColor(Color.WHITE);
    			// Centring on width - 2 matches the button fill, which stops 2 px short of the
    			// right edge. Adding 5 to height moves the arrow down. For a 16x10 button the
    			// points are (3,9), (7,5), (11,9), centred near y 7 instead of 5.
    			width = width - 2;
    			height = height + 5;
    			int[] xpoints= new int[] { width/2-4, width/2, width/2+4 };
    			int[] ypoints = new int[] { height/2+2, height/2-2, height/2+2 };
    			g.fillPolygon(xpoints, ypoints, 3);
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	};
    	 
  	 	Painter spinDown = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,  
    				RenderingHints.VALUE_ANTIALIAS_ON));
    			g.setColor(Color.WHITE);
    			width = width - 2;
    			// Subtracting 5 from height moves the arrow up. For a 16x10 button the points are
    			// (3,0), (7,4), (11,0).
    			height = height - 5;
    			int[] xpoints = new int[] { width/2-4, width/2, width/2+4 };
    			int[] ypoints = new int[] { height/2-2, height/2+2, height/2-2 };
    			g.fillPolygon(xpoints, ypoints, 3);
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	};    	 
   		
    	// Disabled buttons use a fixed darkColor border with no focus or hover check.
    	Painter spinnerUpBoxPainter = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			g.setColor(darkColor);
    			g.fillRect(0, 0, width, height);
    			g.setColor(c.getBackground());
    			g.fillRect(0, 2, width-2, height-2);	
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	};

    	Painter spinnerDownBoxPainter = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			g.setColor(darkColor);
    			g.fillRect(0, 0, width, height);
    			g.setColor(c.getBackground());
    			g.fillRect(0, 0, width-2, height-2);			
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	}; 
    	
    	Painter spinnerTextBoxPainter = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			g.setColor(darkColor);
    			g.fillRect(0, 0, width, height);
    			g.setColor(c.getBackground());
    			g.fillRect(2, 2, width-2, height-4);			
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	}; 
    	
    	// Highlights the border while the spinner is focused or hovered, filling with the spinner's parent background
    	Painter spinnerBoxPainter = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			Color currentColor = c.getBackground();
    			
    			JSpinner spinner;
    			SpinnerUI ui;
    			boolean isFocused = false; 
				boolean hovered = false;
    			
    			// Buttons are told apart by component name, so every component handed to this
    			// painter needs a name; a null name throws NullPointerException. A component with
    			// any other name gets nothing painted.
    			if(c.getName().equals("Spinner.nextButton") ||
    				c.getName().equals("Spinner.previousButton")) {
    				Container p = c.getParent();
    				
    				// Climbs to the nearest JSpinner ancestor. If none is found, the border stays
    				// in the unfocused colour and the fill keeps the component's own background.
    				while(p != null) {
    					if(p instanceof JSpinner){
    						spinner = (JSpinner) p;
    						currentColor = spinner.getParent().getBackground();
    			    		ui = spinner.getUI();
    			    		
    			    		// Hover is read only from NewBookmapSpinnerUi; under any other spinner
    			    		// UI it stays false.
    			    		if(ui instanceof NewBookmapSpinnerUi)
    			    			hovered = ((NewBookmapSpinnerUi)ui).hovered;
    			    		
    						// Focus here means the editor's text field owns focus. With an editor
    						// that is not a DefaultEditor, the buttons never show as focused.
    						if(spinner.getEditor() instanceof JSpinner.DefaultEditor)
    							isFocused = ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().isFocusOwner();
    			    		
    			    		break;
    					}
    					else 
    						p = p.getParent();
    				}

    	    		if(isFocused || hovered) {
        				g.setColor(colorGray);
        			}
        			else {
        				g.setColor(mediumSlate);
        			}

        			g.fillRect(0, 0, width, height);
        			g.setColor(currentColor);
       			
	    			// The next button keeps a 2 px border on top and right, the previous button on
	    			// bottom and right. Together with the text field's left, top and bottom edges
	    			// they frame the spinner as one box.
	    			if(c.getName().equals("Spinner.nextButton")) {
	        			g.fillRect(0, 2, width-2, height-2);
	    			}
	    			else if(c.getName().equals("Spinner.previousButton")) {
	        			g.fillRect(0, 0, width-2, height-2);	    				
	    			}	    			
    			}
    			else if(c.getName().equals("Spinner.formattedTextField")){
    				Container p = c.getParent();
    				
    				while(p != null) {
    					if(p instanceof JSpinner){
    						spinner = (JSpinner) p;
    						currentColor = spinner.getParent().getBackground();
    			    		ui = spinner.getUI();
    			    		
    			    		if(ui instanceof NewBookmapSpinnerUi)
    			    			hovered = ((NewBookmapSpinnerUi)ui).hovered;
    						
        		    		// isFocused is only assigned when a JButton child is met, so a spinner
        		    		// with no button children never shows the text field as focused, even
        		    		// while the field owns focus.
        		    		for(Component component : spinner.getComponents())
        		    		{
        		    			if(component instanceof JButton)
        		    				isFocused = ((JButton)component).isFocusOwner() || spinner.isFocusOwner() || ((JFormattedTextField)c).isFocusOwner();
        		    			if(isFocused)
        		    				break;
        		    		}
    			    		
    			    		break;
    					}
    					else 
    						p = p.getParent();
    				}
    				
    				if(isFocused || hovered) {
        				g.setColor(colorGray);
        			}
        			else {
        				g.setColor(mediumSlate);
        			}

        			g.fillRect(0, 0, width, height);
         			g.setColor(currentColor);
         			// The inner fill starts at x=2 and spans the full width, so the right edge
         			// gets no border and joins the buttons.
         			g.fillRect(2, 2, width-2, height-4);        				    				

    			}

    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	}; 


    	defaults.put("Spinner:\"Spinner.nextButton\"[Disabled].backgroundPainter",spinnerUpBoxPainter);

    	defaults.put("Spinner:\"Spinner.nextButton\"[Disabled].foregroundPainter", spinUp);    	
		defaults.put("Spinner:\"Spinner.nextButton\"[Enabled].backgroundPainter", spinnerBoxPainter);
		defaults.put("Spinner:\"Spinner.nextButton\"[Enabled].foregroundPainter", spinUp);	
		defaults.put("Spinner:\"Spinner.nextButton\"[Focused+MouseOver].backgroundPainter", spinnerBoxPainter);
		defaults.put("Spinner:\"Spinner.nextButton\"[Focused+MouseOver].foregroundPainter", spinUp);	    	
		defaults.put("Spinner:\"Spinner.nextButton\"[Focused+Pressed].backgroundPainter", spinnerBoxPainter);    	
		defaults.put("Spinner:\"Spinner.nextButton\"[Focused+Pressed].foregroundPainter", spinUp);		
		defaults.put("Spinner:\"Spinner.nextButton\"[Focused].backgroundPainter", spinnerBoxPainter);		
		defaults.put("Spinner:\"Spinner.nextButton\"[Focused].foregroundPainter", spinUp);		
		defaults.put("Spinner:\"Spinner.nextButton\"[MouseOver].backgroundPainter", spinnerBoxPainter);		
		defaults.put("Spinner:\"Spinner.nextButton\"[MouseOver].foregroundPainter", spinUp);		
		defaults.put("Spinner:\"Spinner.nextButton\"[Pressed].backgroundPainter", spinnerBoxPainter);
		defaults.put("Spinner:\"Spinner.nextButton\"[Pressed].foregroundPainter", spinUp);

		defaults.put("Spinner:\"Spinner.previousButton\"[Disabled].backgroundPainter", spinnerDownBoxPainter);
    	defaults.put("Spinner:\"Spinner.previousButton\"[Disabled].foregroundPainter", spinDown);
    	defaults.put("Spinner:\"Spinner.previousButton\"[Enabled].backgroundPainter", spinnerBoxPainter);
    	defaults.put("Spinner:\"Spinner.previousButton\"[Enabled].foregroundPainter", spinDown);
    	defaults.put("Spinner:\"Spinner.previousButton\"[Focused+MouseOver].backgroundPainter", spinnerBoxPainter);	    		    	
    	defaults.put("Spinner:\"Spinner.previousButton\"[Focused+MouseOver].foregroundPainter", spinDown);
    	defaults.put("Spinner:\"Spinner.previousButton\"[Focused+Pressed].backgroundPainter", spinnerBoxPainter);
    	defaults.put("Spinner:\"Spinner.previousButton\"[Focused+Pressed].foregroundPainter", spinDown);
    	defaults.put("Spinner:\"Spinner.previousButton\"[Focused].backgroundPainter", spinnerBoxPainter);
    	defaults.put("Spinner:\"Spinner.previousButton\"[Focused].foregroundPainter", spinDown);
    	defaults.put("Spinner:\"Spinner.previousButton\"[MouseOver].backgroundPainter", spinnerBoxPainter);
    	defaults.put("Spinner:\"Spinner.previousButton\"[MouseOver].foregroundPainter", spinDown);
    	defaults.put("Spinner:\"Spinner.previousButton\"[Pressed].backgroundPainter", spinnerBoxPainter);	    		    	
    	defaults.put("Spinner:\"Spinner.previousButton\"[Pressed].foregroundPainter", spinDown);    	
    	defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Disabled].backgroundPainter", spinnerTextBoxPainter); 
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Disabled].textForeground", disabledTextColor);
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Enabled].backgroundPainter", spinnerBoxPainter);
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Focused+Selected].backgroundPainter", spinnerBoxPainter);    	
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Focused].backgroundPainter", spinnerBoxPainter);		
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Selected].backgroundPainter", spinnerBoxPainter);
   	
    	defaults.put("SpinnerUI", NewBookmapSpinnerUi.class.getName());
 	 
    }
    
    private static void installTextFieldDefaults()
    {
    	Painter textFieldPainterAlt = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			// The error state comes from a client property keyed by MessageType.class.
    			// MessageType.ERROR switches the border to errorColor, and a missing property
    			// counts as no error.
    			MessageType messageType = (MessageType)((JComponent)c).getClientProperty(MessageType.class);
    			
    			if(messageType != null &&
    				messageType.equals(MessageType.ERROR))
    				g.setColor(errorColor);
    			else
    				g.setColor(mediumSlate);
    			
    			g.fillRect(0, 0, width, height);
    			g.setColor(c.getBackground());
    			g.fillRect(2, 2, width-4, height-4);			
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	};  
    	
    	Painter textFieldPainterAlt2 = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			MessageType messageType = (MessageType)((JComponent)c).getClientProperty(MessageType.class);
    			
    			if(messageType != null &&
    				messageType.equals(MessageType.ERROR))
    				g.setColor(errorColor);
    			else
    				g.setColor(colorGray);
    			
    			g.fillRect(0, 0, width, height);
    			g.setColor(c.getBackground());
    			g.fillRect(2, 2, width-4, height-4);				
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	};
    	
    	
    	Painter textFieldPainterAlt3 = new Painter(){
    		public void paintByState(Graphics2D g, Component c, int width, int height) {
    			g.setColor(darkColor);
    			g.fillRect(0, 0, width, height);
    			g.setColor(c.getBackground());
    			g.fillRect(2, 2, width-4, height-4);			
    		}

    		@Override
    		public void paint(Graphics2D g, Object o, int width, int height) {
    			this.paintByState(g, (Component)o, width, height);
    		}
    	};

		// The disabled state ignores the error property and always uses darkColor.
		defaults.put("TextField[Disabled].backgroundPainter", textFieldPainterAlt3);	
		// UIDefaults.put with a null value removes the key, so these states take no border painter
		// from this table; the background painters draw the frame instead.
		defaults.put("TextField[Disabled].borderPainter", null);
		defaults.put("TextField[Disabled].textForeground", disabledTextColor);
		defaults.put("TextField[Enabled].backgroundPainter", textFieldPainterAlt);
		defaults.put("TextField[Enabled].borderPainter", null);
		defaults.put("TextField[Focused].borderPainter", null);
    	defaults.put("TextField[Focused].backgroundPainter", textFieldPainterAlt2);	
    	defaults.put("TextField[Selected].backgroundPainter", textFieldPainterAlt);
    	defaults.put("TextField.contentMargins", new Insets(7,6,7,6) );
    }

  }

/*
 * Asks for a username on a form with a single text field and Submit and Cancel commands. No
 * command listener is set here; the two getters let whatever handles the commands recognise them.
 * isValid checks the name's length and shows a warning when it is too short.
 */
package com.brinevex.microedition.cldc.midp.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class UsernameForm 
    extends Form
{

    protected static short minUsernameLength = 3;
    protected static short maxUsernameLength = 30;

    protected Display display = null;
    protected Command cancelCommand = null;
    protected Command submitCommand = null;
    protected TextField usernameField = null;
    protected Alert tooShortAlert = null;
    
    public UsernameForm( Display display )
    {
        super( "High Score!" );
        if ( display == null )
        {
            throw new IllegalArgumentException( "PhalloutUsernameForm: Passed in display was null." );
        }
        this.display = display;
        
        cancelCommand = new Command( "Cancel", Command.CANCEL, 2 );
        addCommand( cancelCommand );
        
        submitCommand = new Command( "Submit", Command.OK, 1 );
        addCommand( submitCommand );
        
        // The field accepts at most 30 characters, so only the minimum length needs checking
        // later.
        usernameField = new TextField( 
                "Enter a username",
                "",
                maxUsernameLength,
                TextField.ANY );
        
        append( usernameField );
       
        tooShortAlert = new Alert( 
                "Sorry",
                "Your username must be at least " + minUsernameLength + " characters.",
                null,
                AlertType.WARNING );
    }
    
    public Command getCancelCommand()
    {
        return cancelCommand;
    }

    public Command getSubmitCommand()
    {
        return submitCommand;
    }
    
    public boolean isValid()
    {
        // size counts every character, spaces included, so three spaces pass; two characters fail
        // and bring up the warning over this form, and the display returns to the form when the
        // alert closes.
        boolean isValid =  usernameField.size() >= minUsernameLength;
        if ( !isValid )
        {
            display.setCurrent( tooShortAlert, this );
        }
        return isValid;
    }
    
    public String getUsername()
    {
        return usernameField.getString();
    }
}

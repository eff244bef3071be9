/*
 * Writes a log line to standard output: a severity label padded with spaces, followed by the
 * message.
 */
package com.brinevex.microedition.cldc.util;

public class Logger
{
    public static final byte FATAL = 0;
    public static final byte CRITICAL = 1;
    public static final byte ERROR = 2;
    public static final byte WARNING = 3;
    public static final byte INFO = 4;
    public static final byte DEBUG = 5;
    
    public static void log( Object origin, byte severity, String message )
    {                    
        // The label is printed without a line break, so it starts the same line as the message;
        // e.g. ERROR with "Disk full" gives " ERROR Disk full". Values outside 0 to 5 print
        // UNKNOWN, and INFO prints INFORMATION.
        switch ( severity )
        {
            case FATAL :
                System.out.print( " FATAL " );
                break;
            case CRITICAL :
                System.out.print( " CRITICAL " );
                break;
            case ERROR :
                System.out.print( " ERROR " );
                break;
            case WARNING :
                System.out.print( " WARNING " );
                break;
            case INFO :
                System.out.print( " INFORMATION " );
                break;
            case DEBUG :
                System.out.print( " DEBUG " );
                break;
            default :
                System.out.print( " UNKNOWN " );
        }
        System.out.println( message );
    }
}

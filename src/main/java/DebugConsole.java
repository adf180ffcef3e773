/*
 * Keeps a bounded in-memory log of debug strings and, on errors, shows a Form with the error text,
 * switching GameMidlet.mode from 1 to 3 while it is shown. log adds to a static Vector; logError
 * formats a throwable, logs it and opens a new console on top of the current screen. The console's
 * commands show the filtered log, clear it, delete the "debug" record store, or edit logFilters in
 * a TextBox whose Back command parses a comma-separated list. Back on the form restores the
 * remembered Displayable and turns mode 3 back into 1.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class DebugConsole implements CommandListener {

	/**
	 * Oldest entry sits at index 0, so removing index 0 after each add keeps at most 100 entries.
	 */
	private static Vector logEntries = new Vector();
	/**
	 * Used by matchesFilter: "-x" excludes entries starting with x, "?x" includes entries
	 * containing x, and any other value includes entries starting with it.
	 */
	public static String[] logFilters = new String[0];
	
	public static void log( String s ) {
		
		System.out.println("DEBUG: " + s);

		logEntries.addElement( s );
		
		// to prevent memory explosions
		if( logEntries.size() > 100 )
			logEntries.removeElementAt(0);
	}
	
	public static void logError( Throwable t, String additionalInfo ) {
		
		log( formatError( t, additionalInfo ) );
		
		// print stack trace
		t.printStackTrace();
		
		DebugConsole.showError( t, additionalInfo );
	}
	
	private static String formatError( Throwable t, String additionalInfo ) {
		// Builds "info\nmessage\nClassName\n" and leaves out null parts, e.g. info "load" with a
		// message-less IOException gives "load\njava.io.IOException\n".
		String msg = "";
		if( additionalInfo != null ) {
			msg += additionalInfo + "\n";
		}
		if( t.getMessage() != null ) {
			msg += t.getMessage() + "\n";
		}
		msg += t.getClass().getName() + "\n";
		
		return msg;
	}
	
	private static void showMessage( String message ) {
		// Each call builds a new console that remembers whatever is shown now, so Back returns
		// there.
		DebugConsole console = new DebugConsole( Display.getDisplay( GameMidlet.midlet ).getCurrent() );
		
		if( message != null ) {
			// Dots become spaces, so "java.io.IOException" appears as "java io IOException".
			message = message.replace( '.', ' ');
			console.logForm.append( message );
		}

		// switch to debug mode
		if( GameMidlet.mode == 1 ) {
			// Only mode 1 is switched; Back turns 3 back into 1.
			GameMidlet.mode = 3;
		}

		Display.getDisplay( GameMidlet.midlet ).setCurrent( console.logForm );
	}
	
	private static void showError( final Throwable t, String additionalInfo ) {
		showMessage( formatError( t, additionalInfo ) );
		
		System.out.println("DEBUG: " + additionalInfo );

		t.printStackTrace();
	}
	
	private final Displayable previousDisplayable;
	private final Form logForm;
	
	/**
	 * Commands are compared by identity in commandAction, so this separate object marks Back on
	 * the filters TextBox apart from Back on the form.
	 */
	private final Command filterBackCommand = new Command( "Back", Command.BACK, 1 );
	private final Command backCommand = new Command( "Back", Command.BACK, 1 );
	private final Command showLogCommand = new Command( "Show Log", Command.SCREEN, 1 );
	private final Command clearLogCommand = new Command( "Clear Log", Command.SCREEN, 2 );	
	private final Command clearRmsCommand = new Command( "Clear Log in RMS", Command.SCREEN, 3 );
	private final Command filtersCommand = new Command( "Set filters", Command.SCREEN, 4 );
	
	private DebugConsole( Displayable previousDisplayable ) {
		logForm = new Form( "Debug" );
		this.previousDisplayable = previousDisplayable;
		logForm.addCommand( backCommand );
		logForm.addCommand( showLogCommand );
		logForm.addCommand( clearRmsCommand );
		logForm.addCommand( clearLogCommand );
		logForm.addCommand( filtersCommand );
		logForm.setCommandListener( this );
	}

	/**
	 * The first filter that matches decides. With {"-net", "game"}: "net up" is false, "game
	 * start" is true, and "ui" is false because a positive filter exists and none matched. With
	 * only "-" filters, unmatched entries pass.
	 */
	private static boolean matchesFilter( String s ) {
		if( logFilters.length == 0 ) {
			return true;
		}
		int positiveFiltersCount = 0;
		for( int i = 0; i < logFilters.length; i++ ) {
			if( logFilters[ i ].startsWith( "-" ) )
			{
				if( s.startsWith( logFilters[ i ].substring( 1 ) ) ) {
					return false;
				}
			} else {
				if( logFilters[ i ].startsWith( "?" ) ) {
					if( s.indexOf( logFilters[ i ].substring( 1 ) ) >= 0 ) {
						return true;
					}
				} else if( s.startsWith( logFilters[ i ] ) ) {
					return true;
				}
				positiveFiltersCount ++;
			}
		}
		if( positiveFiltersCount == 0 ) {
			return true;
		}
		return false;
	}

	public final void commandAction( final Command command,
			final Displayable displayable ) {
		// remembers command and acts accordingly
		
		if( command == backCommand ) {
			Display.getDisplay( GameMidlet.midlet ).setCurrent( previousDisplayable );
			
			// leave debug mode
			if( GameMidlet.mode == 3 ) {
				GameMidlet.mode = 1;
			}
		} else {
			// clear screen
			while( logForm.size() > 0 ) {
				// Runs for every non-Back command, so each shows only its own output and the form
				// is empty when filterBackCommand returns to it.
				logForm.delete( 0 );
			}

			if( command == showLogCommand ) {
				StringBuffer toShow = new StringBuffer();

				int offset = 0;
				// log already keeps the size at or below 100, so this offset normally stays zero.
				if( logEntries.size() > 100 ) {
					offset = logEntries.size() - 100;
				}
				
				Enumeration entries = logEntries.elements();
				while( entries.hasMoreElements() ) {
					if( offset > 0 ) {
						offset--;
						entries.nextElement();
						continue;
					}
					String entry = ((String)entries.nextElement()) + "\n";
					if( matchesFilter( entry ) ) {
						toShow.append( entry );
					}
				}
				logForm.append( toShow.toString() );
				
			} else if( command == clearLogCommand ) {
				logForm.append( "Debug log cleared!" );
				logEntries = new Vector();
			} else if( command == clearRmsCommand ) {
				logForm.append( "Debug log in RMS cleared!" );
				try
				{
					// Any exception, such as the store not existing, is ignored; the message above
					// is appended either way.
					RecordStore.deleteRecordStore( "debug" );
				} catch( Exception ignore ) { }
				
			} else if( command == filtersCommand ) {
				String initialText = "";
				if( logFilters.length > 0 ) {
					initialText = logFilters[ 0 ];
					for( int i = 1; i < logFilters.length; i++ ) {
						initialText += ", " + logFilters[ i ];						
					}
				}
				TextBox filtersBox = new TextBox( "Set log filters", 
						initialText, Math.max( 100, initialText.length() ), TextField.ANY );
				filtersBox.addCommand( filterBackCommand );
				filtersBox.setCommandListener( this );
				Display.getDisplay( GameMidlet.midlet ).setCurrent( filtersBox );
			} else if( command == filterBackCommand ) {
				// filterBackCommand is only added to the filters TextBox, so the cast holds.
				TextBox filtersBox = (TextBox)displayable;
				String text = filtersBox.getString().trim();
				if( text.length() >= 1 ) {
					Vector filters = new Vector();
					int start = 0;					
					// Each pass takes text up to the next comma and the loop's i++ steps past it:
					// "a, -b" gives "a" and "-b". "a,,b" adds an empty filter, which every entry
					// starts with.
					for( int i = 0; i < text.length(); i++ ) {
						start = i;
						i = text.indexOf( ',' , i );
						if( i == -1 ) {
							i = text.length();
						}
						filters.addElement( text.substring( start, i ).trim() );
					}
					int j = 0;
					logFilters = new String[ filters.size() ];
					Enumeration entries = filters.elements();
					while( entries.hasMoreElements() ) {
						logFilters[ j ] = ((String)entries.nextElement());
						j++;
					}
				} else {
					logFilters = new String[0];
				}

				Display.getDisplay( GameMidlet.midlet ).setCurrent( logForm );
			}
		}
	}
}

/*
 * Drives the game end to end. startMIDlet boots the MIDlet headless in MicroEmulator, waits for
 * the GameCanvas and keeps handles on the MIDlet, its host access and its display access. It also
 * starts an HTTP server at the descriptor's server URL, whose status and body each test sets
 * through answerStatus and answer. After every test, freshPausedGame resets the canvas to a new
 * paused game on screen, so tests can place the ball and call step themselves without the game
 * thread moving it. Key and command events go through the display access, and waitUntil polls for
 * the screen or state they lead to.
 */
package com.brinevex.microedition.cldc.midp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinevex.microedition.cldc.midp.midlet.Phallout;
import com.brinevex.phallout.ScoreRecord;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

// Runs Phallout in MicroEmulator, in process, as the host starts it: one MIDlet per JVM, so the tests share one start, and Exit runs last.
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class PhalloutTest
{
    protected static MIDlet midlet;
    protected static MIDletAccess host;
    protected static DisplayAccess phone;
    protected static GameCanvas canvas;
    /**
     * These hold the status and body the server sends. answer is volatile because the server
     * thread polls it while a test sets it; posted and posts record the last request body and the
     * number of requests.
     */
    protected static int answerStatus;
    protected static volatile String answer;
    protected static String posted;
    protected static int posts;

    @BeforeClass
    public static void startMIDlet() throws Exception
    {
        // The project's manifest serves as the descriptor, so getAppProperty sees its keys.
        Headless.main( new String[]{ "--usesystemclassloader", Phallout.class.getName(), "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF" } );
        // Headless.main returns before the game is on screen, so the start waits for it.
        waitUntil( () -> current() instanceof GameCanvas );
        midlet = MIDletBridge.getCurrentMIDlet();
        host = MIDletBridge.getMIDletAccess( midlet );
        phone = host.getDisplayAccess();
        canvas = (GameCanvas)current();

        // Answers at the descriptor's server URL as each test sets it.
        URL url = new URL( midlet.getAppProperty( "Phallout-Server-URL" ) );
        // The server binds to the URL's host and port, so the URL needs an explicit port; getPort
        // gives -1 otherwise, which InetSocketAddress rejects.
        HttpServer server = HttpServer.create( new InetSocketAddress( url.getHost(), url.getPort() ), 0 );
        server.createContext( url.getPath(), exchange ->
        {
            posted = new String( exchange.getRequestBody().readAllBytes(), "UTF-8" );
            posts++;
            // A null answer holds the server until a test sets one.
            while ( answer == null )
            {
                LockSupport.parkNanos( 10000000 );
            }
            // A length of -1 means the response has no body, which is how the tests produce an
            // empty answer.
            exchange.sendResponseHeaders( answerStatus, answer.isEmpty() ? -1 : answer.length() );
            exchange.getResponseBody().write( answer.getBytes( "UTF-8" ) );
            exchange.close();
        } );
        server.start();
    }

    @After
    public void freshPausedGame() throws Exception
    {
        // This is skipped once t99 has ended the game. Otherwise the game is paused before the
        // reset so the thread stops stepping, and the canvas is made current again in case a test
        // left a form or alert up.
        if ( canvas.running )
        {
            canvas.pauseGame();
            canvas.newGame();
            Display.getDisplay( midlet ).setCurrent( canvas );
            waitUntil( () -> current() == canvas );
        }
    }

    protected static Displayable current()
    {
        return Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).getCurrent();
    }

    protected static void waitUntil( BooleanSupplier condition ) throws InterruptedException
    {
        // Polls every 50 ms for up to 100 tries, about five seconds, then asserts so that a
        // timeout fails the test.
        for ( int i = 0; i < 100 && !condition.getAsBoolean(); i++ )
        {
            Thread.sleep( 50 );
        }
        assertTrue( condition.getAsBoolean() );
    }

    protected static void press( int keyCode ) throws InterruptedException
    {
        phone.keyPressed( keyCode );
        phone.keyReleased( keyCode );
        // The release follows at once and sets paddleDirection back to 0; the pause gives the
        // events time to reach the canvas.
        Thread.sleep( 200 );
    }

    // Picks a command from the phone's menu by its label, as a player does, each step once the display has settled.
    protected static void fromMenu( String label ) throws InterruptedException
    {
        // The sleeps let each screen change settle before the next event; the menu appears as a
        // List of command labels.
        Thread.sleep( 300 );
        CommandManager.getInstance().commandAction( CommandManager.CMD_MENU );
        waitUntil( () -> current() instanceof List );
        Thread.sleep( 300 );
        List menu = (List)current();
        for ( int i = 0; i < menu.size(); i++ )
        {
            if ( menu.getString( i ).equals( label ) )
            {
                menu.setSelectedIndex( i, true );
            }
        }
        // SELECT acts on whichever item is selected, which is the matching label when one is
        // found.
        phone.commandAction( List.SELECT_COMMAND, menu );
        Thread.sleep( 300 );
    }

    protected static boolean ballMoves() throws InterruptedException
    {
        // Compares ballY across 300 ms, several frames at the 50 ms delay of level 1; false means
        // the game thread did not step.
        int y = canvas.ballY;
        Thread.sleep( 300 );
        return y != canvas.ballY;
    }

    protected static void steps( int count )
    {
        for ( int i = 0; i < count; i++ )
        {
            // Steps on the test thread; with the game paused, the game thread adds no frames of
            // its own.
            canvas.step();
        }
    }

    protected static UsernameForm loseTheBall() throws InterruptedException
    {
        canvas.ballX = 0;
        // Placed at the bottom edge and moving down, the ball passes getHeight in one step, which
        // ends the game and shows the form.
        canvas.ballY = canvas.getHeight();
        canvas.ballDY = GameCanvas.ballSpeed;
        canvas.step();
        waitUntil( () -> current() instanceof UsernameForm );
        return (UsernameForm)current();
    }

    protected static void dismiss( Displayable next ) throws InterruptedException
    {
        // Dismisses the alert on screen and waits for the screen expected after it.
        phone.commandAction( Alert.DISMISS_COMMAND, current() );
        waitUntil( () -> current() == next );
    }

    // Ends the game, submits the name and returns the answer that the alert shows before the game comes back.
    protected static String submit( int status, String answerText ) throws InterruptedException
    {
        // The answer is set before the game ends, so the server replies at once.
        answerStatus = status;
        answer = answerText;
        UsernameForm form = loseTheBall();
        form.usernameField.setString( "Player" );
        phone.commandAction( form.getSubmitCommand(), form );
        waitUntil( () -> current() instanceof Alert );
        String shown = ( (Alert)current() ).getString();
        dismiss( canvas );
        return shown;
    }

    @Test
    public void t01StartShowsTheGameAndTheBallMoves() throws Exception
    {
        assertTrue( ballMoves() );
    }

    @Test
    public void t02PaddleMovesWithTheKeysAndStopsAtTheWalls() throws Exception
    {
        // Each pass tries the numeric key first, then the key the canvas maps to the LEFT or RIGHT
        // game action.
        int[] leftKeys = { Canvas.KEY_NUM4, canvas.getKeyCode( Canvas.LEFT ) };
        int[] rightKeys = { Canvas.KEY_NUM6, canvas.getKeyCode( Canvas.RIGHT ) };
        // From the middle, half the width in steps takes the paddle to a wall while the ball stays in play.
        int toWall = canvas.getWidth() / 2 / GameCanvas.paddleStep;
        for ( int i = 0; i < 2; i++ )
        {
            // newGame puts the paddle back in the middle for each direction, and the wait lets the
            // key event arrive. On a 240-pixel-wide screen, toWall is 30 steps moving up to 120
            // pixels, more than the 90 from paddleX 90 to the wall.
            canvas.newGame();
            phone.keyPressed( leftKeys[ i ] );
            waitUntil( () -> canvas.paddleDirection == -1 );
            steps( toWall );
            assertEquals( 0, canvas.paddleX );
            phone.keyReleased( leftKeys[ i ] );
            canvas.newGame();
            phone.keyPressed( rightKeys[ i ] );
            waitUntil( () -> canvas.paddleDirection == 1 );
            steps( toWall );
            assertEquals( canvas.getWidth() - canvas.paddleWidth, canvas.paddleX );
            phone.keyReleased( rightKeys[ i ] );
            waitUntil( () -> canvas.paddleDirection == 0 );
        }
    }

    @Test
    public void t03BallBouncesOffTheWallsAndThePaddle()
    {
        // From x 1 moving left, one step reaches -1, so the ball turns right and is clamped to 0;
        // y 100 keeps it below the blocks.
        canvas.ballX = 1;
        canvas.ballY = 100;
        canvas.ballDX = -GameCanvas.ballSpeed;
        steps( 1 );
        assertEquals( GameCanvas.ballSpeed, canvas.ballDX );

        // ballDY is still -ballSpeed, so y goes to -1 and the ball bounces down.
        canvas.ballY = 1;
        steps( 1 );
        assertEquals( GameCanvas.ballSpeed, canvas.ballDY );

        // The ball leaves the paddle toward the side it hit.
        canvas.ballX = canvas.paddleX;
        // This starts the ball one pixel above the paddle, and moving down one step overlaps it.
        // The ball has also moved 2 right, so its center is 4 pixels in from the paddle's left
        // end, left of the middle.
        canvas.ballY = canvas.getPaddleY() - GameCanvas.ballSize - 1;
        steps( 1 );
        assertEquals( -GameCanvas.ballSpeed, canvas.ballDY );
        assertEquals( -GameCanvas.ballSpeed, canvas.ballDX );
        assertFalse( canvas.gameOver );
    }

    @Test
    public void t04BlockHitIsKnockedOutAndScoresAndTheLastStartsTheNextLevel()
    {
        // The ball moves up into the first two blocks of the bottom row.
        int block = ( GameCanvas.blockRows - 1 ) * GameCanvas.blockColumns;
        // This is the lowest pixel row of the blocks, 16 + 4 * 6 - 1 = 39. A step up 2 and right 2
        // from x 0 puts the center at (4, 39): row (39 - 16) / 6 = 3, column 0, which is block 24.
        int belowBlocks = GameCanvas.blockTop + GameCanvas.blockRows * GameCanvas.blockHeight - 1;
        canvas.ballX = 0;
        canvas.ballY = belowBlocks;
        steps( 1 );
        assertFalse( canvas.blocks[ block ] );
        assertTrue( canvas.blocks[ block + 1 ] );
        assertEquals( 1, canvas.score );
        assertEquals( GameCanvas.ballSpeed, canvas.ballDY );

        for ( int i = 0; i < canvas.blocks.length; i++ )
        {
            // Only block 25 is left. Starting one block width to the right, the center falls in
            // column 1, so knocking it out starts level 2 with every block back.
            canvas.blocks[ i ] = i == block + 1;
        }
        canvas.ballX = canvas.getBlockWidth();
        canvas.ballY = belowBlocks;
        canvas.ballDY = -GameCanvas.ballSpeed;
        steps( 1 );
        assertEquals( 2, canvas.level );
        assertTrue( canvas.blocks[ 0 ] && canvas.blocks[ block + 1 ] );
    }

    @Test
    public void t05KeyTwoStartsAFasterLevelWithANarrowerPaddle() throws Exception
    {
        int paddleWidth = canvas.paddleWidth;
        int frameDelay = canvas.frameDelay;
        // The block is knocked out so the test can see the new level restore it.
        canvas.blocks[ 0 ] = false;
        press( Canvas.KEY_NUM2 );
        assertEquals( 2, canvas.level );
        assertTrue( canvas.paddleWidth < paddleWidth );
        assertTrue( canvas.frameDelay < frameDelay );
        assertTrue( canvas.blocks[ 0 ] );

        // Narrowing and speeding stop at floors that stay playable.
        for ( int i = 0; i < 50; i++ )
        {
            // At level 52 the formulas give 50 - 255 ms and width/4 - 204 pixels, both under their
            // floors on a phone-sized screen.
            canvas.nextLevel();
        }
        assertEquals( GameCanvas.minPaddleWidth, canvas.paddleWidth );
        assertEquals( GameCanvas.minFrameDelay, canvas.frameDelay );
    }

    @Test
    public void t06KeyZeroAndTheHostPauseAndResume() throws Exception
    {
        // Host lifecycle calls are mixed with key 0 presses; each pause must stop the ball and
        // each resume must start it again.
        host.startApp();
        assertTrue( ballMoves() );
        press( Canvas.KEY_NUM0 );
        assertFalse( ballMoves() );
        press( Canvas.KEY_NUM0 );
        assertTrue( ballMoves() );
        host.pauseApp();
        assertFalse( ballMoves() );
        host.startApp();
        assertTrue( ballMoves() );
    }

    @Test
    public void t07NewResetsScoreLevelAndBlocks() throws Exception
    {
        canvas.score = 9;
        canvas.level = 4;
        canvas.blocks[ 3 ] = false;
        canvas.gameOver = true;
        // New sits on a soft key, which hands its command straight to the listener.
        java.lang.reflect.Field newCommand = Phallout.class.getDeclaredField( "newCommand" );
        // The field is private, so reflection reads it from the MIDlet.
        newCommand.setAccessible( true );
        phone.commandAction( (Command)newCommand.get( midlet ), canvas );
        assertEquals( 0, canvas.score );
        assertEquals( 1, canvas.level );
        assertTrue( canvas.blocks[ 3 ] );
        assertFalse( canvas.gameOver );
    }

    @Test
    public void t08HelpAndAboutShowTheirAlertsThenTheGame() throws Exception
    {
        for ( String title : new String[]{ "Help", "About" } )
        {
            // Each alert must carry the chosen title and dismiss back to the game.
            fromMenu( title );
            assertEquals( title, current().getTitle() );
            dismiss( canvas );
        }
    }

    @Test
    public void t09BallPassingThePaddleShowsTheHighScoreForm() throws Exception
    {
        UsernameForm form = loseTheBall();
        // A two-letter name is refused with a Sorry alert that returns to the form; Cancel then
        // leaves the game over on the canvas.
        form.usernameField.setString( "ab" );
        phone.commandAction( form.getSubmitCommand(), form );
        waitUntil( () -> current() instanceof Alert );
        assertEquals( "Sorry", current().getTitle() );
        dismiss( form );

        phone.commandAction( form.getCancelCommand(), form );
        waitUntil( () -> current() == canvas );
        assertTrue( canvas.gameOver );
    }

    @Test
    public void t10SubmitPostsTheScoreRecordAndShowsTheAnswer() throws Exception
    {
        canvas.score = 12;
        canvas.level = 3;
        // The posted body begins with key=value lines in this order, and the version comes from
        // the descriptor.
        assertEquals( "Player ranks 1st", submit( 200, "Player ranks 1st" ) );
        assertTrue( posted.startsWith( "username=Player\nversion=1.0.0\nscore=12\nlevel=3\nplatform=" ) );

        // A 500 with no body and a 200 with no body each produce their own message.
        assertEquals( "Error while communicating with server (Server is undergoing maintenance).", submit( 500, "" ) );
        assertEquals( "The server accepted your submission, but did not send a response.", submit( 200, "" ) );

        // Hidden by another screen while it waits, then shown again: the score is posted once, its answer shows,
        // and the busy animation ends with the screen.
        posts = 0;
        // A null answer holds the request open, so the SubmitCanvas stays waiting while a Form
        // covers it and then comes back.
        answer = null;
        UsernameForm form = loseTheBall();
        form.usernameField.setString( "Player" );
        phone.commandAction( form.getSubmitCommand(), form );
        waitUntil( () -> current() instanceof SubmitCanvas );
        SubmitCanvas submitting = (SubmitCanvas)current();
        Display.getDisplay( midlet ).setCurrent( new Form( "Incoming call" ) );
        waitUntil( () -> current() instanceof Form );
        Display.getDisplay( midlet ).setCurrent( submitting );
        waitUntil( () -> current() == submitting );
        answer = "Player ranks 2nd";
        waitUntil( () -> current() instanceof Alert );
        assertEquals( answer, ( (Alert)current() ).getString() );
        dismiss( canvas );
        assertEquals( 1, posts );
        // join waits up to a second for the animation thread to end once its screen has gone.
        submitting.animationThread.join( 1000 );
        assertFalse( submitting.animationThread.isAlive() );
    }

    @Test( expected = IllegalArgumentException.class )
    public void t11ScoreRecordRefusesANullVersion()
    {
        new ScoreRecord( "Player", null, 1, 1, null, null, null, null, null );
    }

    @Test
    public void t99ExitEndsTheGameThread() throws Exception
    {
        // The t99 name makes the name order run this last; once the game has stopped,
        // freshPausedGame skips its reset.
        fromMenu( "Exit" );
        // Waits up to five seconds for the game thread to leave its loop.
        canvas.gameThread.join( 5000 );
        assertFalse( canvas.gameThread.isAlive() );
    }
}

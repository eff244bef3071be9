// Stand-in for the Phallout high-score server (the game maker's, not in this project).
// Start with `java stubs/ScoreServer.java`: it listens where the descriptor's Phallout-Server-URL points,
// http://localhost:8765/phallout/scores, reads the key=value lines that SubmitCanvas posts,
// keeps the scores in memory and answers with the name, the score and its rank among the scores received.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer
{
    protected static List<Integer> scores = new ArrayList<>();

    public static void main( String[] args ) throws Exception
    {
        HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", 8765 ), 0 );
        server.createContext( "/phallout/scores", exchange ->
        {
            String username = "";
            int score = 0;
            for ( String line : new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ).split( "\n" ) )
            {
                if ( line.startsWith( "username=" ) )
                {
                    username = line.substring( "username=".length() );
                }
                else if ( line.startsWith( "score=" ) )
                {
                    score = Integer.parseInt( line.substring( "score=".length() ).trim() );
                }
            }
            int rank = 1;
            synchronized ( scores )
            {
                scores.add( score );
                for ( int other : scores )
                {
                    rank += other > score ? 1 : 0;
                }
            }
            byte[] answer = ( username + ": " + score + " points, rank " + rank + " of " + scores.size() ).getBytes( StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders( 200, answer.length );
            exchange.getResponseBody().write( answer );
            exchange.close();
        } );
        server.start();
        System.out.println( "Phallout score server stand-in at http://localhost:8765/phallout/scores" );
    }
}

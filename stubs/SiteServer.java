// Replacement for the app's two servers, which can't be had here: the site that the app refreshes
// its pages from, and the emergency endpoint (NOTFALL_URL) that the upload screen posts to.
// Run: java stubs/SiteServer.java <port> <site folder> <upload folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * One context at "/" takes every request: a POST to UPLOAD_PATH goes to upload(), and anything
 * else is looked up as a file below the normalized site folder, with a 404 for paths outside it or
 * for missing files. A served file gets an ETag built from its CRC32 and length, plus a
 * Last-Modified header. A matching If-None-Match, checked before If-Modified-Since, gets a 304. An
 * upload must parse as a single JSON object with a "barcode" key. It is stored under a ticket
 * equal to the number of files already in the upload folder plus one.
 */
public class SiteServer
{
    /** The path of the app's NOTFALL_URL. */
    public static final String UPLOAD_PATH = "/notfall/upload";

    public static void main( String[] args ) throws IOException
    {
        start( Integer.parseInt( args[0] ), new File( args[1] ), new File( args[2] ) );
        System.out.println( "Serving " + args[1] + " on port " + args[0] + ", uploads to " + args[2] );
    }

    /** Serves the site folder and takes uploads into the upload folder, on the loopback port. */
    public static HttpServer start( int port, File site, File uploads ) throws IOException
    {
        HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
        Path sitePath = site.toPath().toAbsolutePath().normalize();
        server.createContext( "/", exchange -> {
            try
            {
                if ( exchange.getRequestURI().getPath().equals( UPLOAD_PATH ) && exchange.getRequestMethod().equals( "POST" ) )
                {
                    upload( exchange, uploads );
                }
                else
                {
                    serve( exchange, sitePath );
                }
            }
            finally
            {
                exchange.close();
            }
        } );
        server.start();
        return server;
    }

    private static void serve( HttpExchange exchange, Path site ) throws IOException
    {
        Path file = site.resolve( exchange.getRequestURI().getPath().substring( 1 ) ).normalize();
        if ( !file.startsWith( site ) || !Files.isRegularFile( file ) )
        {
            send( exchange, 404, "text/plain", "not found" );
            return;
        }
        byte[] content = Files.readAllBytes( file );
        CRC32 crc = new CRC32();
        crc.update( content );
        String eTag = "\"" + Long.toHexString( crc.getValue() ) + "-" + content.length + "\"";
        ZonedDateTime modified = Files.getLastModifiedTime( file ).toInstant().atZone( ZoneOffset.UTC ).withNano( 0 );
        exchange.getResponseHeaders().set( "ETag", eTag );
        exchange.getResponseHeaders().set( "Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format( modified ) );

        String ifNoneMatch = exchange.getRequestHeaders().getFirst( "If-None-Match" );
        String ifModifiedSince = exchange.getRequestHeaders().getFirst( "If-Modified-Since" );
        boolean notModified = ifNoneMatch != null ? ifNoneMatch.equals( eTag )
                : ifModifiedSince != null && !modified.isAfter( parseDate( ifModifiedSince ) );
        if ( notModified )
        {
            exchange.sendResponseHeaders( 304, -1 );
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith( ".html" ) ? "text/html; charset=utf-8" : name.endsWith( ".js" ) ? "text/javascript"
                : name.endsWith( ".json" ) ? "application/json" : name.endsWith( ".png" ) ? "image/png" : "application/octet-stream";
        send( exchange, 200, type, content );
    }

    private static ZonedDateTime parseDate( String date )
    {
        try
        {
            return ZonedDateTime.parse( date, DateTimeFormatter.RFC_1123_DATE_TIME );
        }
        catch ( DateTimeParseException e )
        {
            return ZonedDateTime.of( 1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC );
        }
    }

    /** Stores a JSON object that holds a barcode and answers with its ticket. */
    private static void upload( HttpExchange exchange, File uploads ) throws IOException
    {
        String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
        Set<String> keys;
        try
        {
            keys = new JsonReader( body ).objectKeys();
        }
        catch ( IllegalArgumentException | IndexOutOfBoundsException e )
        {
            send( exchange, 400, "application/json", "{\"message\":\"invalid JSON\"}" );
            return;
        }
        if ( !keys.contains( "barcode" ) )
        {
            send( exchange, 400, "application/json", "{\"message\":\"barcode missing\"}" );
            return;
        }
        String ticket;
        synchronized ( SiteServer.class )
        {
            uploads.mkdirs();
            ticket = String.valueOf( uploads.list().length + 1 );
            Files.writeString( new File( uploads, ticket + ".json" ).toPath(), body );
        }
        send( exchange, 200, "application/json", "{\"message\":\"OK\",\"ticket\":\"" + ticket + "\"}" );
    }

    private static void send( HttpExchange exchange, int status, String type, String body ) throws IOException
    {
        send( exchange, status, type, body.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static void send( HttpExchange exchange, int status, String type, byte[] body ) throws IOException
    {
        exchange.getResponseHeaders().set( "Content-Type", type );
        exchange.sendResponseHeaders( status, body.length );
        try ( OutputStream out = exchange.getResponseBody() )
        {
            out.write( body );
        }
    }

    /** Checks that a text is one JSON object and gives its keys. */
    private static final class JsonReader
    {
        private static final Pattern LITERAL = Pattern.compile( "-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?|true|false|null" );
        private final String mText;
        private int mPos;

        JsonReader( String text )
        {
            mText = text;
        }

        Set<String> objectKeys()
        {
            Set<String> keys = new HashSet<>();
            skipSpace();
            expect( '{' );
            readMembers( '}', keys );
            skipSpace();
            if ( mPos != mText.length() ) throw new IllegalArgumentException( "text after the object" );
            return keys;
        }

        private void readValue()
        {
            skipSpace();
            char c = mText.charAt( mPos );
            if ( c == '{' || c == '[' )
            {
                mPos++;
                readMembers( c == '{' ? '}' : ']', null );
            }
            else if ( c == '"' )
            {
                readString();
            }
            else
            {
                Matcher literal = LITERAL.matcher( mText ).region( mPos, mText.length() );
                if ( !literal.lookingAt() ) throw new IllegalArgumentException( "no value at " + mPos );
                mPos = literal.end();
            }
        }

        /** Reads the members of an object (keys not null) or the items of an array up to the closing character. */
        private void readMembers( char close, Set<String> keys )
        {
            skipSpace();
            if ( mText.charAt( mPos ) == close )
            {
                mPos++;
                return;
            }
            do
            {
                if ( close == '}' )
                {
                    skipSpace();
                    String key = readString();
                    if ( keys != null ) keys.add( key );
                    skipSpace();
                    expect( ':' );
                }
                readValue();
                skipSpace();
            }
            while ( mText.charAt( mPos++ ) == ',' );
            if ( mText.charAt( mPos - 1 ) != close ) throw new IllegalArgumentException( "expected " + close );
        }

        private String readString()
        {
            expect( '"' );
            int start = mPos;
            while ( mText.charAt( mPos ) != '"' )
            {
                mPos += mText.charAt( mPos ) == '\\' ? 2 : 1;
            }
            return mText.substring( start, mPos++ );
        }

        private void expect( char c )
        {
            if ( mText.charAt( mPos++ ) != c ) throw new IllegalArgumentException( "expected " + c + " at " + ( mPos - 1 ) );
        }

        private void skipSpace()
        {
            while ( mPos < mText.length() && Character.isWhitespace( mText.charAt( mPos ) ) ) mPos++;
        }
    }
}

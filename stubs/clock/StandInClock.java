package clock;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the word clock's WLAN side: the clock is a device that can't be had here. An HTTP
 * server on loopback that keeps the clock's state (colour, warm white at start; on/off; the last
 * time and date set) and answers each command the app sends as one GET, printing every command.
 * Start: java stubs/clock/StandInClock.java PORT
 */
public class StandInClock
{
    private final HttpServer server;
    private final List<String> received = new ArrayList<>();
    private int red = 255, green = 160, blue = 40;
    private boolean on = true;
    private String time = "", date = "";

    public StandInClock(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException
    {
        StandInClock clock = new StandInClock(Integer.parseInt(args[0]));
        System.out.println("stand-in clock on " + clock.address());
    }

    /** Host and port, as the app's "ip" preference takes them. */
    public String address()
    {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public synchronized List<String> received()
    {
        return new ArrayList<>(received);
    }

    public synchronized String color()
    {
        return red + ";" + green + ";" + blue;
    }

    public synchronized boolean isOn()
    {
        return on;
    }

    public synchronized String time()
    {
        return time;
    }

    public synchronized String date()
    {
        return date;
    }

    private synchronized String answer(String command)
    {
        received.add(command);
        System.out.println("clock received: " + command);
        String[] parts = command.split("=", 2);
        switch (parts[0])
        {
            case "check_connection":
                return "connected\r\n";
            case "get_color":
                return color() + "\r\n";
            case "get_on_off":
                return (on ? "1" : "0") + "\r\n";
            case "toggle_on_off":
                on = !on;
                break;
            case "set_color":
                String[] rgb = parts[1].split(";");
                red = Integer.parseInt(rgb[0]);
                green = Integer.parseInt(rgb[1]);
                blue = Integer.parseInt(rgb[2]);
                break;
            case "set_time":
                time = parts[1].trim();
                break;
            case "set_date":
                date = parts[1].trim();
                break;
            case "show_rainbow":
            case "show_name":
            case "temperature":
                break;
            default:
                return null;
        }
        return "OK\r\n";
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String reply = answer(exchange.getRequestURI().getPath().substring(1));
        byte[] body = (reply == null ? "unknown command\r\n" : reply).getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}

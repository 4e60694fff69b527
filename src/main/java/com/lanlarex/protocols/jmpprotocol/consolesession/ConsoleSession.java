/*
 * Runs an interactive console over a JmpProtocolClient. It registers itself for the client's
 * connection and message events, opens the console with ConsoleOpen, sends input as ConsoleStdIn
 * and collects the stdout text that comes back. Incoming output answers login and password prompts
 * from the stored credentials and is forwarded to message listeners. It is also buffered until a
 * shell prompt is matched, which records the hostname, marks the session logged in and fires the
 * prompt listeners. open and exec block the caller on _connectionLock and _promptLock until the
 * message thread notifies them or a timeout passes.
 */
package com.lanlarex.protocols.jmpprotocol.consolesession;

import com.lanlarex.protocols.events.ConnectionEvent;
import com.lanlarex.protocols.events.ConnectionListener;
import com.lanlarex.protocols.events.JmpProtocolMessageListener;
import com.lanlarex.protocols.events.JmpProtocolMessageReceivedEvent;
import com.lanlarex.protocols.jmpprotocol.JmpProtocolClient;
import com.lanlarex.protocols.jmpprotocol.messages.ConsoleClose;
import com.lanlarex.protocols.jmpprotocol.messages.ConsoleOpen;
import com.lanlarex.protocols.jmpprotocol.messages.ConsoleStdIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ConsoleSession implements ConnectionListener, JmpProtocolMessageListener
{

    /**
     * Matched with find against the whole buffered output, and the $ anchor ties a match to the
     * end of the text. For "\r\nsw-1 /config> " the match starts at the line break and group 1 is
     * "sw-1". Path segments repeat, so "/a/b" also fits.
     */
    private final Pattern PROMPT_PATTERN = Pattern.compile("[\\r?\\n]*([\\w-]*) (\\/\\w*)+> $");
    
    private final JmpProtocolClient _jmpProtocolClient;
    private final ArrayList<ConsoleSessionPromptListener> _promptListeners = new ArrayList<>();
    private final ArrayList<ConsoleSessionMessageListener> _messageListeners = new ArrayList<>();
    /**
     * Written under _connectionLock by the Established and Closed responses, but read without that
     * lock in send and close.
     */
    private boolean _isOpen;
    /**
     * Set on the first matched prompt; nothing in this class clears it.
     */
    private boolean _isLoggedIn;
    /**
     * Monitor that open waits on; the Established and Closed responses and onClosed notify it.
     */
    private final Object _connectionLock = new Object();
    /**
     * Monitor that exec holds across sending and waiting; prompt matches, Closed responses,
     * onClosed and onError notify it.
     */
    private final Object _promptLock = new Object();
    /**
     * Stdout text gathered since exec last cleared it; it is appended on the message thread and
     * read by exec.
     */
    private final StringBuffer _response = new StringBuffer();
    /**
     * Volatile because exec sets it on the caller's thread while onMessage reads it without a
     * lock.
     */
    private volatile boolean _waitingForPrompt = false;
    /**
     * Sent automatically when output contains the login or password prompt, so setCredentials must
     * run before those prompts arrive.
     */
    private String _username;
    private String _password;
    /**
     * Null until the first prompt is matched, then the hostname from the latest prompt.
     */
    private String _hostname = null;
    
    private Logger _logger = Logger.getGlobal();
    
    public ConsoleSession(JmpProtocolClient jmpProtocolClient)
    {
        _jmpProtocolClient = jmpProtocolClient;
        // Every message the client receives reaches onMessage, not just console ones, so onMessage
        // checks the Message field first.
        _jmpProtocolClient.addConnectionListener(this);
        _jmpProtocolClient.addMessageListener(this);
        System.out.println(String.format("%s - new console session", _jmpProtocolClient.toString()));
    }
    
    public ConsoleSession addPromptListener(ConsoleSessionPromptListener listener)
    {
        _promptListeners.add(listener);
        return this;
    }
    
    public ConsoleSession addMessageListener(ConsoleSessionMessageListener listener)
    {
        _messageListeners.add(listener);
        return this;
    }

    public String getHostname() {
        return _hostname;
    }

    public boolean isLoggedIn() {
        return _isLoggedIn;
    }
    
    @Override
    public void onConnecting(ConnectionEvent connectionEvent)
    {
    }

    @Override
    public void onConnected(ConnectionEvent connectionEvent)
    {
    }

    @Override
    public void onClosed(ConnectionEvent connectionEvent)
    {
        // Wakes a caller blocked in exec or open so it does not wait out its full timeout after the
        // connection closes.
        synchronized (_promptLock) {
            _promptLock.notify();
        }
        synchronized (_connectionLock) {
            _connectionLock.notifyAll();
        }
    }

    @Override
    public void onError(ConnectionEvent connectionEvent, Exception ex)
    {
        System.out.println(String.format("%s - console error: %s", _jmpProtocolClient.getClientString(), ex));
        // Wakes a caller blocked in exec, as no prompt may follow the failure.
        synchronized (_promptLock) {
            _promptLock.notify();
        }
    }

    @Override
    public void onMessage(JmpProtocolMessageReceivedEvent event)
    {
        try
        {
            JSONObject jsonMessage = event.getJsonMessage();
            System.out.println(String.format("%s - console: %s", _jmpProtocolClient.getClientString(), jsonMessage.toString()));
            // getString throws if the key is missing, and the catch below turns that into an error
            // event on the client.
            String message = jsonMessage.getString("Message");
            if ("Console Response".equalsIgnoreCase(message))
            {
                String status = jsonMessage.getString("Status");
                if ("Established".equalsIgnoreCase(status))
                {
                    System.out.println(String.format("%s - console connection established", _jmpProtocolClient.toString()));
                    synchronized (_connectionLock) {
                        _isOpen = true;
                        System.out.println(String.format("%s - notify console connection lock", _jmpProtocolClient.toString()));
                        _connectionLock.notifyAll();
                        System.out.println(String.format("%s - console connection lock notified", _jmpProtocolClient.toString()));
                    }
                }
                else if ("Closed".equalsIgnoreCase(status))
                {
                    // The next send opens the console again; a caller waiting in open() is woken.
                    synchronized (_connectionLock) {
                        _isOpen = false;
                        _connectionLock.notifyAll();
                    }
                    synchronized(_promptLock)
                    {
                        _promptLock.notifyAll();
                    }
                }
            }
            else if ("Console Stdout".equalsIgnoreCase(message))
            {
                String data = jsonMessage.getString("Data");

                // Login and password prompts are answered here and never reach the listeners or
                // the response buffer.
                if (data.contains(" login: "))
                {
                    this.send(_username+"\n");
                }
                else if (data.contains(" password: "))
                {
                    this.send(_password+"\n");
                }
                else if (!data.contains("login failed"))
                {
                    alertMessageReceivedListeners(data);
                    // Appending before matching lets a prompt split over several chunks match once
                    // its last part arrives.
                    _response.append(data);
                    Matcher matcher = PROMPT_PATTERN.matcher(_response.toString());
                    if (matcher.find())
                    {
                        _hostname = matcher.group(1);
                        System.out.println("Hostname: "+_hostname);

                        if (!_isLoggedIn)
                        {
                            _isLoggedIn = true;
                        }
                        if (_waitingForPrompt)
                        {
                            // strip the prompt from the collected response
                            int start = matcher.start();
                            // For "show\r\nok\r\nsw1 /> " the match begins at the second line
                            // break, leaving "show\r\nok" for exec to return.
                            _response.setLength(start);
                            synchronized (_promptLock)
                            {
                                _promptLock.notifyAll();
                            }
                        }
                        
                        // Fires on every matched prompt, whether or not an exec is waiting.
                        alertPromptListeners();

                    }
                }
            }
        }
        catch (Exception ex)
        {
            _jmpProtocolClient.fireErrorEvent(new ConnectionEvent(_jmpProtocolClient), ex);
        }
    }

    /**
     * Sends ConsoleOpen and blocks until the "Established" response arrives; returns at once if
     * already open. Throws if the console is closed, the connection closes or a minute passes
     * first.
     */
    public void open() 
    {
        synchronized (_connectionLock)
        {
            System.out.println(String.format("%s - _isOpen: %s", _jmpProtocolClient.getClientString(), String.valueOf(_isOpen)));
            if (!_isOpen)
            {
                try
                {
                    System.out.println(String.format("%s - send ConsoleOpen", _jmpProtocolClient.getClientString()));
                    // Sent while holding _connectionLock, which the Established branch also needs,
                    // so its notify can't come before the wait begins.
                    _jmpProtocolClient.send(new ConsoleOpen());
                    System.out.println(String.format("%s - wait for console connection", _jmpProtocolClient.getClientString()));
                    // wait releases the lock. The check below separates a real establishment from
                    // a timeout or from a wake-up by Closed or onClosed.
                    _connectionLock.wait(60000);
                    if (!_isOpen)
                    {
                        throw new IOException("the console was not established");
                    }
                    System.out.println(String.format("%s - console connection opened", _jmpProtocolClient.getClientString()));
                }
                catch (IOException ex)
                {
                    throw new RuntimeException("Error opening console session", ex);
                }
                catch (InterruptedException ex)
                {
                    throw new RuntimeException("Error opening console session", ex);
                }
            }
        }
    }
    
    /**
     * Sends ConsoleClose only if open; the device's "Closed" reply marks the session closed, so the
     * next send opens the console again.
     */
    public void close()
    {
        if (_isOpen)
        {
            try
            {
                _jmpProtocolClient.send(new ConsoleClose());
            }
            catch (IOException ex)
            {
                throw new RuntimeException("Error closing console session", ex);
            }
        }
    }
    
    public void send(String data) 
    {
        // The data may be the password, so it is not printed.
        System.out.println(String.format("%s - send", _jmpProtocolClient.getClientString()));
        // Opens lazily, so the first send, including the one inside an exec, blocks until the
        // console is established.
        if (!_isOpen)
        {
            open();
        }
        
        try
        {
            _jmpProtocolClient.send(new ConsoleStdIn(data));
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Error sending to console session", ex);
        }
    }
    
    public String exec(String command)
    {
        // The default wait for the prompt is 120000 ms, two minutes.
        return exec(command, 120000);
    }
    
    public String exec(String command, int timeout) 
    {        
        // The line feed submits the command, so show is sent as show followed by a line feed.
        command = String.format("%s\n", command);
        synchronized (_promptLock)
        {
            // The flag and buffer are set before sending, so only this command's output is
            // collected and the prompt match can trim it.
            _waitingForPrompt = true;
            _response.setLength(0);
            send(command);
            try
            {
                // Returns on a prompt match, a Closed response, onClosed, onError or the timeout.
                // These cases are not told apart, so exec returns whatever text has been gathered
                // so far in each of them.
                _promptLock.wait(timeout);
            }
            catch (InterruptedException ex)
            {
                throw new RuntimeException("prompt was not found in specified time", ex);
            }
            // Cleared so that prompts arriving while no exec is waiting don't truncate the buffer.
            _waitingForPrompt = false;
            return _response.toString();
        }
    }

    public void setLogger(Logger logger)
    {
        _logger = logger;
    }

    public void setCredentials(String username, String password) {
        this._username = username;
        this._password = password;
    }

    private void alertMessageReceivedListeners(String message)
    {
        for (ConsoleSessionMessageListener messageListener: _messageListeners)
        {
            // A new event is built for each listener, and this runs on the thread that delivered
            // the message.
            ConsoleSessionMessageEvent messageEvent = new ConsoleSessionMessageEvent(this, message);
            messageListener.onMessage(messageEvent);
        }
    }

    private void alertPromptListeners()
    {
        for (ConsoleSessionPromptListener promptListener: _promptListeners)
        {
            // onPrompt receives an authentication event, a ConsoleSessionEvent subtype, built
            // separately for each listener.
            ConsoleSessionAuthenticationEvent promptEvent = new ConsoleSessionAuthenticationEvent(this);
            promptListener.onPrompt(promptEvent);
        }
    }
}

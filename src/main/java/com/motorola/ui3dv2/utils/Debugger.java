/*
 * Runs a loopback TCP debug service that lets a local tool fetch the current scene graphs of a
 * World3D. Constructing a Debugger starts a daemon DebugConnectionManager thread. That thread
 * accepts connections on DEBUG_SOCKET and starts one DebugServer thread per connection. Each
 * DebugServer reads integer requests and answers GET_WORLD by pausing rendering and serializing
 * every graph of the shared outer mWorld. destroy stops the listener and closes the newest
 * connection.
 */
package com.motorola.ui3dv2.utils;

import android.util.Log;

import com.motorola.ui3dv2.IOManager;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.World3D;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class Debugger {
    
    private static final String TAG = "Debugger";
    private static final boolean LOCAL_LOGD = false;
    
    public static final int DEBUG_SOCKET = 32235;
    public static final int REQUEST_WORLD = 1;
    
    private World3D mWorld;
    private IOManager mIOManager;
    private DebugConnectionManager mConnectionMgr;
    
    public enum Request {
        /** Get Current World */
        GET_WORLD
    }
    
    public enum Response {
        WORLD,
        ERROR
    }
    
    /**
     * The listener thread is started here, so the port opens as soon as the Debugger exists. The
     * world and IOManager reach every DebugServer through this outer instance.
     */
    public Debugger(IOManager ioManager, World3D world) {
        mWorld = world;
        mIOManager = ioManager;
        mConnectionMgr = new DebugConnectionManager();
    }
    
    public void destroy() {
        System.err.println("******* DEBUGGER DESTROY *******");
        
        // The listener and current connection are shut down before mWorld is cleared.
        mConnectionMgr.close();
        mWorld = null;
    }
    

    
    class DebugConnectionManager extends Thread {
        private ServerSocket mServerSocket;
        private DebugServer mDataServer = null;
        private boolean mDone = false;
        
        public DebugConnectionManager() {            
            super ("DebugConnectionMgr");
            // Daemon status keeps this thread from holding the process open, and calling start()
            // here means callers need no separate start step.
            setDaemon(true);
            start ();
        }
        
        
        // Only a single debugger connection is tracked.
        public void dataServerShutdown(DebugServer debugServer) {
            synchronized (this) {
                mDataServer = null;
            }
        }
        
        /**
         * Listens for debuggers trying to connect.
         * Whenever a connection comes in, it spawns a new DebugServer and listens again.
         * Only the most recent connection is kept as the current DebugServer.
         */     
        @Override
        public void run() {
            try {
                // getByName(null) yields the loopback address, so only clients on the same device
                // can connect; 50 is the backlog of pending connections.
                mServerSocket = new ServerSocket (DEBUG_SOCKET, 50, InetAddress.getByName(null));
                while (!mDone) {
                    // accept blocks until a client connects. close() unblocks it by closing the
                    // socket, which throws an IOException that the catch below stays silent about
                    // because mDone is then true.
                    Socket connection = mServerSocket.accept();
                    synchronized (this) {
                        mDataServer = new DebugServer (connection);
                    }
                }
                mServerSocket.close();
            } catch (IOException e) {
                if (!mDone) {
                    e.printStackTrace();
                    Log.e("DebugConnectionManager", "Failed to create socket for PerfConnectionManager");
                }
            }
        }
        
        public void close() {
            mDone = true;
            try {
                if (mServerSocket != null) {
                    mServerSocket.close();
                }
            } catch (IOException ioex) {
                // ignore
            }
            if (mDataServer != null) mDataServer.close();
        }
    }
    
    class DebugServer extends Thread {

        private Socket mConnection;
        private DataOutputStream out;
        private DataInputStream in;
        private DebugConnectionManager mConnectionManager;
        private boolean mDone = false;
        
        public DebugServer(Socket connection) {
            super ("DebugServer");
            mConnection = connection;
            try {
                in = new DataInputStream (new BufferedInputStream (mConnection.getInputStream()));
                out = new DataOutputStream (new BufferedOutputStream (mConnection.getOutputStream()));
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
            start();
        }

        @Override
        public void run() {
            Request request;
            while (!mDone) {
                try {
                    // Each request is a big-endian 4-byte int taken as a Request ordinal, so a
                    // client sending 0 asks for GET_WORLD.
                    request = Request.values()[in.readInt()];
                    switch (request) {
                        case GET_WORLD:
                            // Rendering stays paused while the graphs are written. The finally
                            // block always calls finishWrite and resumes rendering, even when a
                            // write fails.
                            mWorld.getRenderManager().setPaused(true);
                            try {
                                try {
                                    Thread.sleep (30);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mWorld.initWrite();
                                // Reply layout is the WORLD ordinal, the graph count, then each
                                // graph as written by World3D.write; with two graphs the stream
                                // starts with the ints 0 and 2.
                                out.writeInt (Response.WORLD.ordinal());
                                List<Node> worldGraphs = mWorld.getGraphs();
                                int graphCount = worldGraphs.size();
                                out.writeInt (graphCount);
                                for (Node graph : worldGraphs) {
                                    mWorld.write(out, graph);
                                }
                                // The buffered stream holds the whole reply until this flush sends
                                // it to the client.
                                out.flush();
                            } finally {
                                mWorld.finishWrite();
                                mWorld.getRenderManager().setPaused(false);
                            }
                            break;
                            
                        default:
                            System.err.println ("Unknown request " + request);
                    }
                } catch (EOFException e) {
                    // Simply eat it...
                    mDone = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    mDone = true;
                }
            }
            // Reached only after mDone is set, either by end of stream, an I/O error or close().
            try {
                in.close();
                out.close();
                mConnection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        public void sendGraph(Node graph) {
            try {
                mIOManager.write (out, graph);
                out.flush();
            } catch (IOException e) {
                if (mConnection.isOutputShutdown() || mConnection.isClosed()) {
                    // Shutdown this server...
                   mConnectionManager.dataServerShutdown(this);
                }
            }
        }
        
        public void close() {
            // Setting mDone and closing the socket makes a readInt blocked in run fail, which ends
            // its loop through the IOException branch.
            mDone = true;
            try {
                in.close();
                out.close();
                mConnection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
   
}

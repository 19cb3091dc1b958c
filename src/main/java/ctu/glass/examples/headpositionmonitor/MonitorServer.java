/*
 * Runs a small HTTP server on port 8080 that serves files from a folder on external storage and
 * answers /data.json with three orientation numbers taken from a shared value table. Sensor code
 * pushes numbers in through setValue, and request handler threads read the same array when they
 * build the JSON. The constructor starts a listener thread that accepts sockets and starts one
 * worker thread per connection. Each worker keeps handling requests on its connection until the
 * client closes it or an error occurs. stop() only flags the listener, which then stops and joins
 * every worker still listed and closes the server socket.
 */
package ctu.glass.examples.headpositionmonitor;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.util.EntityUtils;

public class MonitorServer {
	private final static int PORT = 8080;
	/**
	 * Document root for served files; request paths are resolved under this folder on external
	 * storage.
	 */
	private final static String ROOT_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/webserver/sensormonitor/";
	private final static int MAXIMUM_VAL_INDEX = 15;
	
	/**
	 * One slot per ValueType constant, covering indices 0 to MAXIMUM_VAL_INDEX inclusive, hence
	 * the + 1; setValue writes it and request handler threads read it.
	 */
	private float[] mValues = new float[1 + MAXIMUM_VAL_INDEX];
	private RequestListenerThread mRequestListenerThread;
	
	public MonitorServer() {
		for (int i = 0; i <= MAXIMUM_VAL_INDEX; i++) {
			setValue(i, 0.0f);
		}
		
        // If the port can't be bound, the error is only printed and the listener stays null, so
        // the object exists but answers no requests and stop() does nothing.
        try {
        	mRequestListenerThread = new RequestListenerThread(PORT, ROOT_FOLDER);
            // As a non-daemon thread, the listener keeps the process alive until it is terminated.
            mRequestListenerThread.setDaemon(false);
            mRequestListenerThread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Out-of-range types such as -1 or 16 are ignored rather than throwing.
	 */
	public void setValue(int type, final float value) {
		if (type >= 0 && type <= MAXIMUM_VAL_INDEX)
			mValues[type] = value;
	}
	
	/**
	 * Only sets the listener's stop flag; worker shutdown happens later in the listener's
	 * runTrail, once its current accept returns or times out.
	 */
	public void stop() {
		if (mRequestListenerThread != null)
			mRequestListenerThread.terminate();
	}
	
	/**
	 * Index constants for mValues and setValue, grouped as x, y, z and reliability for each
	 * sensor; /data.json reads only the three ORIENTATION slots.
	 */
	public class ValueType {
		public static final int ACCELEROMETER_X = 0;
		public static final int ACCELEROMETER_Y = 1;
		public static final int ACCELEROMETER_Z = 2;
		public static final int ACCELEROMETER_RELIABILITY = 3;
		
		public static final int GYROSCOPE_X = 4;
		public static final int GYROSCOPE_Y = 5;
		public static final int GYROSCOPE_Z = 6;
		public static final int GYROSCOPE_RELIABILITY = 7;
		
		public static final int MAGNETOMETER_X = 8;
		public static final int MAGNETOMETER_Y = 9;
		public static final int MAGNETOMETER_Z = 10;
		public static final int MAGNETOMETER_RELIABILITY = 11;
		
		public static final int ORIENTATION_Y = 12;
		public static final int ORIENTATION_X = 13;
		public static final int ORIENTATION_Z = 14;
		public static final int ORIENTATION_RELIABILITY = 15;		
	}

	/**
	 * Accepts connections in the StoppableThreads loop and hands each one to a new WorkerThread,
	 * recording it in workerThreads so runTrail can stop it later.
	 */
	class RequestListenerThread extends Utils.StoppableThreads {
	    private final ServerSocket serversocket;
	    private final HttpParams params; 
	    private String docRoot;
	    private long threadIDs;
	    private ArrayList<WorkerThread> workerThreads;
	    
	    public RequestListenerThread(int port, String docRoot) throws IOException {
            super("HTTP request listener");
            this.workerThreads = new ArrayList<WorkerThread>();
            this.serversocket = new ServerSocket(port);
            // The one-second accept timeout makes accept throw SocketTimeoutException, an
            // InterruptedIOException, so runBody returns regularly and the loop re-checks the
            // running flag; without it terminate() would not take effect until the next client
            // connects.
            this.serversocket.setSoTimeout(1000);
            this.params = new BasicHttpParams();
            this.docRoot = docRoot;
            // These settings apply to each accepted connection: a 10 s read timeout, 8 KiB socket
            // buffers, stale connection checks and TCP_NODELAY.
            this.params
                .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000)
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true)
                .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");	    	
            threadIDs = 0;            		
	    }
	    
		@Override
		public void runBody() {
		    HttpService httpService;
			try {
				// Blocks for at most one second; a timeout lands in the empty
				// InterruptedIOException handler below and the loop simply tries again.
				Socket socket = this.serversocket.accept(); 
	            DefaultHttpServerConnection conn = new DefaultHttpServerConnection(); 
	            System.out.println("Incoming connection from " + socket.getInetAddress());  	            
	            conn.bind(socket, this.params);	
	            
	            // Set up the HTTP protocol processor
	            BasicHttpProcessor httpproc = new BasicHttpProcessor();
	            httpproc.addInterceptor(new ResponseDate());
	            httpproc.addInterceptor(new ResponseServer());
	            httpproc.addInterceptor(new ResponseContent());
	            httpproc.addInterceptor(new ResponseConnControl());

	            // Set up request handlers
	            HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
	            // The wildcard pattern routes every request URI to one HttpPageHandler, which does
	            // its own path dispatch.
	            registry.register("*", new HttpPageHandler(this.docRoot));

	            // Set up the HTTP service
	            httpService = new HttpService(
	                    httpproc, 
	                    new DefaultConnectionReuseStrategy(), 
	                    new DefaultHttpResponseFactory());
	            httpService.setParams(this.params);
	            httpService.setHandlerResolver(registry);
	            
	            // The thread ID doubles as the worker's index in workerThreads
	            WorkerThread t = new WorkerThread(httpService, conn, threadIDs++, workerThreads);
	            // Workers are daemons, so they do not keep the process alive on their own.
	            t.setDaemon(true);
	            workerThreads.add(t);
	            t.start();
			} catch (InterruptedIOException ex) {
	        } catch (IOException e) {
	            // Any other accept or bind failure stops the listener, which then shuts down the
	            // existing workers in runTrail.
	            System.err.println("I/O error initialising connection thread: " + e.getMessage());
	            terminate();
	        }				
		}

		@Override
		public void runInit() {
	        System.out.println("Listening on port " + serversocket.getLocalPort());			
		}

		@Override
		public void runTrail() {
			try {
				// Entries are null where a worker has already ended and cleared its own slot; the
				// remaining workers are stopped and joined one at a time before the socket is
				// closed.
				for (WorkerThread t: workerThreads) {
					if (t == null) {
                        System.out.println("Worker thread has been already garbage collected.");
                        continue;					    
					}
				    String threadId = t.getThreadName();
					t.terminate();
					// join waits until the worker finishes its current request and runs its own
					// runTrail; a worker blocked on a read can hold this up to the 10 s socket
					// timeout.
					t.join();
					System.out.println("Worker thread " + threadId + "terminated.");
				}
				this.serversocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException ex) {
			    System.err.println("HTTP Request listener thread has been interrupted while waiting for worker threads termination.");
			    
			}
		}		
	}
	
	
	/**
	 * Serves requests on a single connection, one request per runBody call, so a keep-alive
	 * connection reuses the same thread.
	 */
	class WorkerThread extends Utils.StoppableThreads {
	    private final HttpService httpservice;
	    private final HttpServerConnection conn;
	    private HttpContext context;
	    /**
	     * List owned by the listener; this worker writes only its own slot, and only to clear it
	     * when its connection ends.
	     */
	    private ArrayList<WorkerThread> threadPool;
	    
	    public WorkerThread(
	            final HttpService httpservice, 
	            final HttpServerConnection conn, long threadID,
	            ArrayList<WorkerThread> threadPool) {
	        // The decimal ID becomes the thread name, which runBody parses back with
	        // Integer.valueOf to find its slot in threadPool.
	        super(Long.toString(threadID));
	        this.httpservice = httpservice;
	        this.conn  = conn;
	        this.threadPool = threadPool;

	        // One context per connection, reused for every request on that connection.
	        this.context = new BasicHttpContext(null);
	    }

		@Override
		public void runBody() {
            // A connection that HttpService closed after a response is detected here on the next
            // loop pass, and the thread ends.
            if (this.conn.isOpen()) {
                try {
                    this.httpservice.handleRequest(this.conn, this.context);
                    
                } catch (ConnectionClosedException e) {
                	System.err.println(getThreadName() + ": Client closed connection");
                	terminate();
                	// Clearing the slot makes the listener skip this worker when stopping; the
                	// name equals the index because workers are appended in ID order and never
                	// removed.
                	threadPool.set(Integer.valueOf(getThreadName()), null);
                	
                } catch (IOException ex) {
                	System.err.println(getThreadName() + ": I/O error: " + ex.getMessage());
                	terminate();
                	threadPool.set(Integer.valueOf(getThreadName()), null);
                	
                } catch (HttpException ex) {
                	System.err.println(getThreadName() + ": Unrecoverable HTTP protocol violation: " + ex.getMessage());
                	terminate();
                	threadPool.set(Integer.valueOf(getThreadName()), null);
                }
			} else {
				terminate();
				threadPool.set(Integer.valueOf(getThreadName()), null);
			}
		}

		@Override
		public void runInit() {
			System.out.println("New connection thread: " + getThreadName());
		}

		@Override
		public void runTrail() {
			try {
				// Runs once after the loop ends, whichever branch set the flag, so the connection
				// is shut down on every exit path.
				this.conn.shutdown();
				System.out.println(getThreadName() + ": Connection closed.");
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}	
	
	/**
	 * Dispatches every request: /data.json gets a JSON snapshot of the orientation values, and any
	 * other path is looked up as a file under docRoot.
	 */
	class HttpPageHandler implements HttpRequestHandler  {
	    private String docRoot;	    
	    
        public HttpPageHandler(String docRoot) {
            super();
            this.docRoot = docRoot;
        }

        public void handle(
                final HttpRequest request, 
                final HttpResponse response, 
                final HttpContext context) throws HttpException, IOException {

            // Method names are uppercased, so lowercase methods are accepted too; any method other
            // than GET, HEAD or POST is rejected by exception.
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                throw new MethodNotSupportedException(method + " method not supported"); 
            }       
            String target = request.getRequestLine().getUri();
            // Defaults to 200; the file branches below override it with 404 or 403.
            response.setStatusCode(HttpStatus.SC_OK);
            
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                // The request body is read in full, but only its size is logged; the content
                // itself is not used.
                byte[] entityContent = EntityUtils.toByteArray(entity);
                System.out.println("Incoming entity content (bytes): " + entityContent.length);
            }

            // The whole decoded URI is compared, so a query string such as /data.json?t=1 falls
            // through to the file branch.
            if (URLDecoder.decode(target, "UTF-8").equals("/data.json")) {
            	// For x = 0.5, y = -1.2, z = 3.0 the body is {"x" : 0.5, "y" : -1.2, "z" : 3.0},
            	// with a newline after each comma.
            	StringEntity entity = new StringEntity("{\"x\" : " + Float.toString(mValues[ValueType.ORIENTATION_X]) + ",\n" +
            			"\"y\" : " + Float.toString(mValues[ValueType.ORIENTATION_Y]) + ",\n" +
            			"\"z\" : " + Float.toString(mValues[ValueType.ORIENTATION_Z]) + "}");
            	entity.setContentType("application/json; charset=UTF-8");
            	response.setEntity(entity);                                               
            } else {            
                // The decoded target is appended to docRoot, so "/index.html" maps to ROOT_FOLDER
                // + "index.html".
                final File file = new File(this.docRoot, URLDecoder.decode(target, "UTF-8"));
                // Requests must not escape the document root (e.g. via "..")
                boolean insideRoot = file.getCanonicalPath().startsWith(
                        new File(this.docRoot).getCanonicalPath() + File.separator);
                // Existence is checked before containment, so a missing path gets a 404 even when
                // it lies outside the root. Because of the trailing separator, a sibling folder
                // such as sensormonitor2 never counts as inside, and neither does the root itself,
                // so "/" ends in 403.
                if (!file.exists()) {
                    
                    response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                    StringEntity entity = new StringEntity(
                            "<html><body><h1>File" + TextUtils.htmlEncode(file.getPath()) + " not found</h1></body></html>",
                            "UTF-8");
                    response.setEntity(entity);
                    System.out.println("File " + file.getPath() + " not found");
                    
                } else if (!insideRoot || !file.canRead() || file.isDirectory()) {
                    
                    response.setStatusCode(HttpStatus.SC_FORBIDDEN);
                    StringEntity entity = new StringEntity(
                            "<html><body><h1>Access denied</h1></body></html>",
                            "UTF-8");
                    response.setEntity(entity);
                    System.out.println("Cannot read file " + file.getPath());
                    
                } else {
                    // Readable files are served with a one-hour cache lifetime and no content
                    // type, because FileEntity is given null.
                    response.addHeader("Cache-Control", "max-age=3600");
                    FileEntity body = new FileEntity(file, null);
                    response.setEntity(body);
                    
                }
            }
        }		
	}
}

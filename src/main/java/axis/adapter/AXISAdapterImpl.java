/*
 * Once activated, this adapter polls the host named by the axis.hostIP system property on port 80
 * about every 10 seconds. When that host answers, registration is enabled and no surrogate is
 * held, it registers a surrogate from a jar file with the AdapterContext. Each registered
 * surrogate gets an AXISInterconnectContextImpl, stored in interconnectContexts by SurrogateID
 * under the adapter's lock. When the surrogate supplies a keep-alive handler, a KeepAliveTask
 * calls it repeatedly against a deadline, and a late or failed call deactivates the surrogate and
 * drops its context. activate must come before the other calls, and deactivate cancels the polling
 * and terminates every context.
 */
package axis.adapter;

import com.sun.jini.madison.Adapter;
import com.sun.jini.madison.AdapterContext;
import com.sun.jini.madison.RegistrationDisabledException;
import com.sun.jini.madison.SurrogateID;
import com.sun.jini.madison.util.HostResources;
import com.sun.jini.madison.util.Tasks;
import com.sun.jini.thread.WakeupManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jini.discovery.DiscoveryPermission;
import net.jini.surrogate.KeepAliveHandler;
import net.jini.surrogate.SurrogateCreationException;

public class AXISAdapterImpl implements Adapter {

	/**
	 * These states only move forward, INSTANTIATED to ACTIVATED to DEACTIVATED, because the checks
	 * use >= DEACTIVATED and an adapter is never reactivated.
	 */
	private static final int INSTANTIATED = 0;
	private static final int ACTIVATED = 1;
	private static final int DEACTIVATED = 2;
	/**
	 * Maps SurrogateID to AXISInterconnectContextImpl; the monitor task, keep-alive cleanup and
	 * deactivate each touch it while holding the adapter's lock.
	 */
	private HashMap interconnectContexts;
	private boolean registrationEnabled; //from madison
	AdapterContext adapterContext; //madison
	private int state;
	private MonitorAXISTask monitorAXISTask;
	/**
	 * The deadline in milliseconds passed to every keepAlive call and used for its timeout check;
	 * nothing shown changes it from 60000.
	 */
	private long curKeepAlivePeriod = 60 * 1000;	
	
	public AXISAdapterImpl() throws IOException{

		System.err.println("start axis adapter");
		interconnectContexts = new HashMap();
		registrationEnabled = false;
		state = INSTANTIATED;
	}
	
	/**
	 * The single-argument form turns registration on by default.
	 */
	public synchronized void activate(AdapterContext adapterContext) {
		activate(adapterContext, true);
		
	}
	
	/**
	 * Throws on a null context, a second activation or activation after deactivation; a queued
	 * monitor task that reads isRegistrationEnabled blocks on the adapter's lock until this method
	 * returns.
	 */
	public synchronized void activate(AdapterContext adapterContext, boolean registrationEnabled){
		if (adapterContext == null) {
	                throw new IllegalArgumentException("adapterContext is null");
	            }
	            if (state == ACTIVATED) {
	                throw new IllegalStateException("adapter activated already");
	            }
	            if (state >= DEACTIVATED) {
	                throw new IllegalStateException("adapter deactivated already");
	            }

        
	            this.adapterContext = adapterContext;
	            this.registrationEnabled = registrationEnabled;
	
	      //Start the task that registers the surrogate if axis is on
		monitorAXISTask = new MonitorAXISTask(this);
		HostResources.getInstance().addTask(monitorAXISTask);
 	
		state = ACTIVATED;
	
		System.out.println("activate AXIS adapter");
	
	}
	
	/**
	 * Returns at once after the first deactivation; a monitor run already in progress may still
	 * register, which is why that run checks state again before storing the surrogate.
	 */
	public synchronized void deactivate(){
	        if (state >= DEACTIVATED) {
	                  return;
	            }
	            registrationEnabled = false;
	
	        //Stop the monitor task
		monitorAXISTask.cancel();
	            for (Iterator iter = interconnectContexts.values().iterator();
	                 iter.hasNext(); )
	            {
	                ((AXISInterconnectContextImpl)iter.next()).terminate();
	            }
	            interconnectContexts.clear();
	            state = DEACTIVATED;
	        
	        notifyAll();
	    

	
			System.out.println("adapter is deactivated");
	}
	
	/**
	 * Ignored unless activated; the monitor reads the flag on its next run, so re-enabling takes
	 * effect within about one 10-second cycle.
	 */
	public synchronized void setRegistrationEnabled(boolean registrationEnabled){
	        if (state != ACTIVATED) {
	            return;
	        }
	        if (this.registrationEnabled != registrationEnabled) {
	            this.registrationEnabled = registrationEnabled;
	            if (this.registrationEnabled) {
	                notifyAll();
	            }
	        }
	}
	
	public synchronized boolean isRegistrationEnabled() {
                return registrationEnabled;
        	}

	/**
	 * The monitor uses this to avoid registering a second surrogate while any context remains in
	 * the map.
	 */
	synchronized boolean hasSurrogate() {
		return !interconnectContexts.isEmpty();
	}

	 public synchronized void surrogateDeactivated(SurrogateID id) {
		System.err.println("surrogateDeactivated");
	 }

	/**
	 * Appends DiscoveryPermission("*") to the list and returns the list as an array; the monitor
	 * passes an empty list, so it grants exactly that one permission.
	 */
	private Permission[] additionalPermissions(ArrayList arrayList) {
	        	arrayList.add(new DiscoveryPermission("*"));
		    return (Permission[])arrayList.toArray(new Permission[arrayList.size()]);
	}
	
	//Task that registers the surrogate if axis is on


	static class MonitorAXISTask extends Tasks.IndependentTask {
		
		/**
		 * Set by cancel and read at the start of run under the task's lock; once seen, run returns
		 * before rescheduling, so the polling chain ends.
		 */
		private boolean canceled;
		private boolean axisOn;
		//This is a reference to the AXISAdapterImpl that created this task
		private final AXISAdapterImpl adapter;
		
		/*
		 * Creates a new MonitorAXISTask for the specified AXISAdapter.
		 */
		MonitorAXISTask(AXISAdapterImpl adapter) {
			this.adapter = adapter;
			canceled = false;
			axisOn = false;
		}
		
		public void cancel() {
			
			synchronized (this) {
				
				canceled = true;
		    }
		}

		//Executed each time the task is run; checks axis, registers the
		//surrogate and reschedules itself
		public void run() {
			
			synchronized (this) {
                	if(canceled)
				return;
			}  
		
			// Only one surrogate is registered at a time: another one is registered only after
			// the last one's keep-alive has failed.
			if(adapter.isRegistrationEnabled() == false || adapter.hasSurrogate()){
				System.out.println("Surrogate is on");
				}
			else{
				// Any successful TCP connect counts as on, and an unknown host or I/O failure
				// counts as off; if the property is unset the null host means the loopback
				// address.
				axisOn = true;
				Socket sock = null;

				//Check if axis is already started
				try{

                		String addr = System.getProperty("axis.hostIP");
               			 sock = new Socket(addr, 80); 
				}	

				catch(UnknownHostException e){axisOn = false; e.printStackTrace();}
				catch(IOException e){ axisOn = false;e.printStackTrace();}
			
				if(axisOn == true){
			
				System.out.println("axis is on");
				//Open the surrogate jar file as an input stream
				File file = new File("/jini_surr_madison1_0/lib/axis_surrogate.jar");
			    
				FileInputStream fins = null;
			    
			    try{
			    	fins = new FileInputStream(file);	    
			    }
			    catch(FileNotFoundException e){System.err.println("File not found");}
				    
			    // Built even when fins is null, but used only inside the block guarded by fins !=
			    // null.
			    DataInputStream jars = new DataInputStream(fins);
				
				//Method registerSurrogate from AdapterContext to register a surrogate, returning its id
				SurrogateID newid = null;
						
				// Without the jar file nothing is registered.
				if(fins != null) try{
				    // An inner instance, so its terminate can reach this adapter's adapterContext.
				    AXISInterconnectContextImpl axisContext = adapter.new AXISInterconnectContextImpl(); 
				
				    ArrayList arrayList = new ArrayList();
					newid = adapter.adapterContext.registerSurrogate(jars, (int)file.length(), axisContext,
									 adapter.additionalPermissions(arrayList));

				   axisContext.setSurrogateID(newid);
				
				   synchronized(adapter){

					// If deactivate ran during registration it has already cleared the map, so the
					// new surrogate is deactivated and its context terminated instead of being
					// stored.
					if(adapter.state == ACTIVATED)
					adapter.interconnectContexts.put(newid, axisContext);
					else{
				  		adapter.adapterContext.deactivateSurrogate(newid);
				  		axisContext.terminate();
					}
				    }//end synch

				}//end try			
			
				catch(RegistrationDisabledException e){System.out.println("registrationDisabledException");}
 				catch(SurrogateCreationException e){System.out.println("SurrogateCreationExceptione");}
				finally{
				    try{
				    // The finally belongs to the guarded try, so fins is non-null here and the
				    // stream closes whether registration succeeded or threw.
				    fins.close();
				    }
				    catch(IOException e){}
				}
				
				System.out.println("registered");
				try{
				// The probe socket stays open until the registration attempt is over.
				sock.close();
				}
				catch(IOException e){}
			}//end if axisOn == true

			else //axisOn == false
				System.out.println("axis is off");
			
			}//end else

 		//re-register this as an independent task to be scheduled no sooner than
        	// 10 seconds hence.
         	long scheduledTime = System.currentTimeMillis() + 10000L;
         	// This runs on every pass that was not canceled at entry, registered or not; a cancel
         	// that arrives after that check still allows one reschedule, and the next run then
         	// returns at once.
         	HostResources.getInstance().scheduleTask(
            		scheduledTime,
            		new Runnable() {
                		public void run() {
                    		HostResources.getInstance().addTask(MonitorAXISTask.this);
                		}
            		});

		}//end run
	}//end MonitorAXISTask

	/**
	 * setSurrogateID must be called right after registration, because setKeepAliveHandler and
	 * terminate both use id.
	 */
	class AXISInterconnectContextImpl implements AXISInterconnectContext
	{
		SurrogateID id;
		private boolean contextTerminated = false;
		private KeepAliveTask keepAliveTask;
	
	
	 public void setSurrogateID(SurrogateID id){
			this.id = id;
		}
		
		/**
		 * Throws once terminated. Any existing keep-alive task is marked terminated and removed
		 * before a new one is queued, and a null handler only stops keep-alive. doPrivileged makes
		 * permission checks stop at this class's protection domain rather than the caller's.
		 */
		public synchronized void setKeepAliveHandler(final KeepAliveHandler handler) {
			if(contextTerminated == true){
				throw new IllegalStateException("Sorry, the surrogate's" + "interconnect context has" +
												"been terminated.");
			}
			AccessController.doPrivileged(
				new PrivilegedAction() {
				public Object run() {
					System.err.println("keepAlive action");
					if(contextTerminated) return null;
					if(keepAliveTask != null){
						keepAliveTask.terminate();
						HostResources.getInstance().removeTask(keepAliveTask);
						keepAliveTask = null; 
						System.err.println("keepAliveTask in action terminate");
					}
			
					if(handler != null){
						keepAliveTask = new KeepAliveTask
						(
							AXISAdapterImpl.this, 
							id,
							handler
						);
						HostResources.getInstance().addTask(keepAliveTask);
					}//end if
						
				
			return null;
			} //end AccessController action run
		}); //end AccessController
			
	}//end synch method
	

		/**
		 * Does nothing after the first call; the surrogate is deactivated here only when a
		 * keep-alive task exists, and that call runs on a pool task rather than under this
		 * context's lock.
		 */
		public synchronized void terminate() {
			if(contextTerminated == true){
				return;
			}
			else{
				System.err.println("intercontext is terminated");
			if(keepAliveTask != null){
				System.err.println("terminate adapter");
				keepAliveTask.terminate();
				HostResources.getInstance().removeTask(keepAliveTask);
				keepAliveTask = null;			

			//Deactivate the surrogate in a separate task

				HostResources.getInstance().addTask(
				new Tasks.IndependentTask() {
				
					public void run() {
					adapterContext.deactivateSurrogate(id);					
					}
				});
			}
			contextTerminated = true;
			} 
		}//end terminate method 
	}//end of AXISInterconnectContextImpl

	/**
	 * returnedCallCount counts keepAlive calls that returned, so the timeout check can tell
	 * whether the call it is guarding has finished.
	 */
	static class KeepAliveTask extends Tasks.IndependentTask {	
		
		SurrogateID id;
		private final AXISAdapterImpl adapter;
		private KeepAliveHandler handler;
		private long callStartTime;
		long returnedCallCount;
		private WakeupManager.Ticket checkTaskTicket;
		boolean taskTerminated;


		KeepAliveTask(
	                AXISAdapterImpl adapter,
	                SurrogateID id,		
	                KeepAliveHandler handler)
	        {
			this.adapter = adapter;
			this.id = id;
			this.handler = handler;
			this.returnedCallCount = 0;
			taskTerminated = false;
		}

		/**
		 * Only sets the flag; already scheduled runnables still fire, but run, the timeout check
		 * and the reschedule all skip their work once it is set.
		 */
		public synchronized void terminate(){ 
			if(taskTerminated == true){
				return;
			}
			else{
		        	taskTerminated = true;
			} 		
		}

		public void run(){
			if(taskTerminated == true){
				return;
			}
		
			callStartTime = System.currentTimeMillis();
			final long callCurrPeriod = adapter.curKeepAlivePeriod;
			// Snapshot of the count before the call, which the timeout check compares against.
			final long returnedCallCountAtStart = returnedCallCount;
	       	        final Runnable doCheck = new Runnable() {
		                public void run() {
		   		     HostResources.getInstance().addTask(
		   		     new Tasks.IndependentTask() {
		   		         public void run() {
		   		             if(!taskTerminated) check();
		   		         }
		   		     }
		   		     );
		   		 }
		   		 // For example, with the count at 3 at start and keepAlive still blocked after
		   		 // callCurrPeriod ms, 3 <= 3 holds, so the task ends and the surrogate is cleaned
		   		 // up.
		   		 final void check() {
		   		     if(returnedCallCount <= returnedCallCountAtStart) {
		   		         // keepAlive has not returned on entry
		   		         KeepAliveTask.this.terminate();
					 HostResources.getInstance().removeTask(KeepAliveTask.this);
		   		         Exception exc = new Exception
		   		         (
		   		             "The keepAlive method of "
								+ KeepAliveTask.this.id+ "did not return on time."
		   		         );
		   		         cleanup(exc);
		   		     }
		   		 }
               		 };

		   	 // The check is scheduled before the call because keepAlive may block past its
		   	 // deadline.
		   	 checkTaskTicket = HostResources.getInstance().scheduleTask( 

		       		System.currentTimeMillis() + callCurrPeriod,   
		   			doCheck
		    	 );

			long nextKeepAlivePeriod;
			try {
		   	        handler.keepAlive(callCurrPeriod);
		 	        returnedCallCount++;
		 	   	      // Remaining time: a 60000 ms period with a call that took 5000 ms leaves
		 	   	      // 55000.
		 	   	      nextKeepAlivePeriod = callCurrPeriod - (System.currentTimeMillis() - callStartTime);
		  	        
				// After an interrupt the check stays scheduled, but the count has already risen,
				// so it finds the call returned; the cycle stops without cleanup or reschedule.
				if (Thread.interrupted()) {
                			return;
            			}

			    // The call returned: cancel the pending timeout check
		            HostResources.getInstance().cancelScheduledTask(checkTaskTicket);
		
		 	        // A call that used up the whole period counts as late even though it returned.
		 	        if (nextKeepAlivePeriod <= 0) {
		   	            throw new Exception("The keepAlive method of " + id
							+ "did not return on time.");
		 	        }
		 	    }
	    		catch (Throwable ex) {
		 	        cleanup(ex);
	     		 	return;
	        	    }// end try

			// The later of half the remaining time or 10 s before it runs out: 55000 gives
			// max(27500, 45000) = 45000 ms, and 15000 gives max(7500, 5000) = 7500 ms.
			final long returnAt = Math.max(nextKeepAlivePeriod / 2,
	            			       nextKeepAlivePeriod - 10000);

			   if(!taskTerminated){  
		    	    HostResources.getInstance().scheduleTask(  
			        	System.currentTimeMillis() + returnAt,  
					new Runnable(){ 
		                		public void run(){  
		                  		HostResources.getInstance().addTask(KeepAliveTask.this);
		   		       		}  
		    	 		}
		    		);
			    }
		}

		/**
		 * The stack trace prints only when the debug property is set.
		 */
		final void cleanup(Throwable ex){
			if (System.getProperty("com.sun.jini.madison.debug") != null) {
	          		ex.printStackTrace();
			}

			adapter.adapterContext.deactivateSurrogate(id);
			AXISInterconnectContextImpl iCtx = null;
			synchronized(adapter){
			// Removing the context under the adapter's lock lets the monitor see no surrogate and
			// register a new one; the result is null if deactivate already cleared the map.
			iCtx = (AXISInterconnectContextImpl)adapter.interconnectContexts.remove(id);
			}
	     
		 	if(iCtx != null){
		 		// The context is terminated outside the adapter's lock, so the adapter's lock is
		 		// not held while the context's lock is taken.
		 		iCtx.terminate();
			}
			
		}//end cleanup

	}//end KeepAliveTask
}//end AXISAdapterImpl

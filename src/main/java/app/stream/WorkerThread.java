package app.stream;

import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import app.discovery.EntryLock;
import app.discovery.ServiceDiscoverer;
import app.discovery.ServiceEntryImpl;
import app.discovery.StatusHolder;
import app.discovery.StatusLock;

import app.logging.LevelLogger;

import app.service.ServiceEntry;

import app.state.DiscoveryState;

public final class WorkerThread extends Thread {

    public final int kind;

    public final Object target;

    public WorkerThread(StreamState target) {
        super();
        this.kind = 0;
        this.target = target;
    }

    public WorkerThread(ServiceDiscoverer target, String name) {
        super(name);
        this.kind = 1;
        this.target = target;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                ((StreamState)this.target).lastFpsTime = System.currentTimeMillis();
                while (((StreamState)this.target).worker != null && !isInterrupted() && ((StreamState)this.target).active) {
                    try {
                        ((StreamState)this.target).reader.readFrames();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (((StreamState) this.target).active) {
                            Message msg = new Message();
                            msg.obj = e.getMessage();
                            msg.arg1 = ((StreamState)this.target).width;
                            msg.arg2 = ((StreamState)this.target).height;
                            msg.what = 0;
                            ((StreamState)this.target).handler.sendMessage(msg);
                        }
                        ((StreamState)this.target).active = false;
                    }
                }
                Log.i("Thread", "Exit!!!");
                break;
            }
            case 1:
                DiscoveryState newStatus = DiscoveryState.PROBING_1;
                ServiceDiscoverer discoverer = (ServiceDiscoverer) this.target;
                StatusHolder pubStatusHolder = discoverer.statusHolder;
                LevelLogger logger = discoverer.logger;
                String tag = discoverer.name;
                logger.debug(tag, "{}.recover() Cleanning up");
                logger.trace("RECOVERING");
                discoverer.cancelTasks();
                ArrayList appRegistries = new ArrayList<>(discoverer.services.values());
                discoverer.unregisterAll();
                discoverer.closeConnection();
                StatusHolder status = discoverer.statusHolder;
                if (status.registry != null) {
                    status.stateLock.reset();
                }
                discoverer.disposeResolvers();
                discoverer.purgeCache();
                discoverer.pending.clear();
                logger.debug(tag, "{}.recover() All is clean");
                if (discoverer.reopen()) {

                    Iterator iterator = appRegistries.iterator();
                    while (iterator.hasNext()) {
                        ServiceEntry appRegistry2 = (ServiceEntry) iterator.next();
                        ServiceEntryImpl app = (ServiceEntryImpl) appRegistry2;
                        EntryLock appLock = app.stateLock;
                        appLock.lock();
                        try {
                            appLock.setState(newStatus);
                            appLock.setTask(null);
                        } finally {
                            appLock.unlock();
                        }
                    }

                    StatusLock pubStatusHolder2 = pubStatusHolder.stateLock;
                    pubStatusHolder2.lock();
                    try {
                        pubStatusHolder2.setState(newStatus);
                        pubStatusHolder2.setTask(null);
                    } finally {
                        pubStatusHolder2.unlock();
                    }

                    try {
                        discoverer.startProbing(pubStatusHolder);
                        discoverer.registerAll(appRegistries);
                    } catch (Exception e) {
                        logger.error(tag, "{}.recover() Start services exception ", e);
                    }
                    logger.info(tag, "{}.recover() We are back!");
                } else {
                    logger.info(tag, "{}.recover() Could not recover we are Down!");
                }
                break;
            default:
                return;
        }
    }

}

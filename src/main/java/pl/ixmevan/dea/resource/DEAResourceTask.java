/*
 * Tracks one resource download for a session: it sends a 0x62 request carrying the task's sequence
 * number, then records which byte ranges of the resource have arrived. The request arms a 5-second
 * timer that removes the task from the session's DEAResourceLoader, and the first addChunk cancels
 * that timer. Received ranges are merged into a list kept in descending offset order. isComplete
 * compares the merged result with the size given to setSize, and callListener then hands the
 * resource to the listener.
 */
package pl.ixmevan.dea.resource;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAPacket;
import pl.ixmevan.dea.DEAPacketAttributes;
import pl.ixmevan.dea.DEAProtocol;
import pl.ixmevan.dea.session.DEASession;

/** resource request task collecting received chunks
 */
class DEAResourceTask {

    /**
     * Key for the session data entry holding the session's DEAResourceLoader, so every task of one
     * session finds the same loader.
     */
    static final String RESOURCE_LOADER_SESSION_KEY = DEAResourceLoader.class.getName();

    private DEASession session;
    private DEAResource resource;
    private DEAPacketAttributes attrs;
    private int size;
    private LoaderListener<DEAResource> func;
    private Timer timer;
    private int key;

    /**
     * Received byte ranges, ordered from highest offset to lowest; touching ranges are merged, so
     * a fully received resource ends up as a single chunk.
     */
    private ArrayList<Chunk> list = new ArrayList<Chunk>();

    public DEAResourceTask(DEASession session, DEAResource resource, DEAPacketAttributes attrs, LoaderListener<DEAResource> func) {
        super();
        this.session = session;
        this.resource = resource;
        this.attrs = attrs;
        this.func = func;
        // Each task takes the next per-session sequence number; it is sent as attribute A_SEQUENCE of
        // the request.
        this.key = session.seq++;
        this.timer = new Timer();
    }

    public int getKey() {
        return key;
    }

    public DEAPacketAttributes  getAttrs() {
        return attrs;
    }
    public LoaderListener getFunc() { return func; }
    public DEAResource getResource() {
        return resource;
    }

    public void callListener() {
        func.onLoaded(resource.name, resource);
    }

    /**
     * Returns the session's loader, creating and storing it on first use so later tasks share it.
     */
    private DEAResourceLoader getResourceLoader(DEASession session) {
        DEAResourceLoader rl = (DEAResourceLoader) session.getData(RESOURCE_LOADER_SESSION_KEY);
        if(rl == null) {
            rl = new DEAResourceLoader();
            session.putData(RESOURCE_LOADER_SESSION_KEY, rl);
        }
        return rl;
    }

    public void stopRequestTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void sendRequestPacket() {
        DEAPacket req = new DEAPacket(0x62, 0);
        req.addAll(attrs);
        req.put(DEAProtocol.A_SEQUENCE, this.key);
        String filename = (String) req.get(DEAProtocol.A_PATH);
        // Only these two file names get attribute A_COMPRESSED set to the one-byte string "1".
        if ("display.xml".equals(filename) || "remote.xml".equals(filename)) {
            req.put(DEAProtocol.A_COMPRESSED, new ByteArray("1".getBytes(), 0, 1));
        }
        session.sender.send(req);

        // drop the task if no data arrives within 5 seconds
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                DEAResourceLoader rl = getResourceLoader(session);
                synchronized (rl) {
                    rl.removeTask(DEAResourceTask.this);
                }
            }
        }, 5000);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    /**
     * True only when the ranges have merged into one chunk that starts at 0 and whose length
     * equals the size from setSize.
     */
    public boolean isComplete() {
        return list.size() == 1 && list.get(0).isComplete(size);
    }

    /**
     * Records bytes [offset, offset+size) and returns size for new data, or 0 when one existing
     * chunk already covers the whole range. Example with size 300: adding (0,100) and then
     * (200,100) gives [(200,100),(0,100)]. Adding (100,100) then reaches the first chunk's start,
     * making (100,200), which touches (0,100) and becomes (0,300).
     */
    public int addChunk(int offset, int size) {
        // Any arriving data cancels the 5-second drop timer.
        if(timer != null)
            stopRequestTimer();
        Chunk ch = new Chunk(offset, size);
        ListIterator<Chunk> iter = list.listIterator();
        while(iter.hasNext()) {
            Chunk c = iter.next();
            if(c.inside(offset, size)) {
                return 0; /* INSIDE */
            }
            // The new range lies wholly above c, so it is inserted just before c to keep the
            // descending order.
            if(offset > c.offset+c.size) {
                iter.previous();
                iter.add(ch);
                return size; /* NOT FOUND */
            }
            // The new range starts where c ends, so c is extended upward.
            if(c.offset + c.size == offset) {
                c.size = c.size + size;
                return size;
            }
            if(offset + size == c.offset) { /* insert before c */
                c.offset = c.offset - size;
                c.size = c.size + size;
                // Growing c downward may close the gap to the next lower chunk; if so, the two
                // chunks merge.
                if(iter.hasNext()) {
                    Chunk ci = iter.next();
                    if(c.offset == ci.offset + ci.size) {
                        c.offset = c.offset - ci.size;
                        c.size = c.size + ci.size;
                        list.remove(ci);
                    }
                }
                return size;
            }
        }
        // The range is below every chunk, or the list is empty, so it is appended at the end.
        list.add(ch);
        return size; /* NOT FOUND */
    }

    public void dump() {
        System.out.println(list);
    }

    static class Chunk {
        int offset;
        int size;

        public Chunk(int offset, int size) {
            this.offset = offset;
            this.size = size;
        }

        public boolean inside(int o, int s) {
            return o>=offset && o+s<=offset+size;
        }

        public boolean isComplete(int length) {
            return offset == 0 && size == length;
        }

        @Override
        public String toString() {
            // Prints the end offset before the start, each zero-padded to four digits.
            return String.format("%04d-%04d", this.offset + this.size, this.offset);
        }
    }
}

/*
 * Converts between device and server time using an offset that a ServerOffsetEvent supplies, which
 * stays 0 until one arrives.
 */
package ata.stingray.core.services;

import ata.stingray.core.events.client.ServerOffsetEvent;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DateManager {

    private Bus bus;
    /**
     * Server time minus device time, in milliseconds.
     */
    private long serverOffset;

    @Inject
    public DateManager(Bus bus) {
        this.bus = bus;
        this.bus.register(this);
    }

    @Override
    protected void finalize() throws Throwable {
        bus.unregister(this);
        super.finalize();
    }

    @Subscribe
    public void onServerOffsetEvent(ServerOffsetEvent ev) {
        serverOffset = ev.serverOffset;
    }

    /**
     * For example, an offset of 5000 at device time 1000 gives 5999.
     */
    public long getCurrentServerTimeMillis() {
        // client time + server time offset, minus one millisecond
        return System.currentTimeMillis() + serverOffset - 1;
    }

    public Date getCurrentServerDate() {
        return new Date(getCurrentServerTimeMillis());
    }

    public Date getServerDate(Date clientDate) {
        long clientTime = clientDate.getTime();
        long serverTime = clientTime + serverOffset;
        return new Date(serverTime);
    }

    /**
     * Subtracts the offset, the inverse of getServerDate. For example, server time 8000 with an
     * offset of 5000 gives 3000.
     */
    public Date getClientDate(Date serverDate) {
        long serverTime = serverDate.getTime();
        return new Date(getClientTime(serverTime));
    }

    public long getClientTime(long serverTimeInMillis) {
        return serverTimeInMillis - serverOffset;
    }

}

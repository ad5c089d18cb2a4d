/*
 * A Command without parameters whose datagram bytes are its JSON text.
 */
package com.fenmevik.remote.connection.udp;

import com.fenmevik.remote.connection.socket.Command;

public class FindCommand extends Command {

    public FindCommand(String value)
    {
        super(value, null);
    }

    @Override
    public byte[] toBytes()
    {
        return toJson().getBytes();
    }
}

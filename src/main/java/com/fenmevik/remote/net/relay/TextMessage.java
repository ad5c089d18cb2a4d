package com.fenmevik.remote.net.relay;

import com.fenmevik.remote.net.command.Command;

public class TextMessage extends Command {

    public TextMessage(String value)
    {
        super(value, null);
    }

    @Override
    public byte[] toBytes()
    {
        return toJson().getBytes();
    }
}

package com.valravo.listitem;

import android.graphics.Color;

import androidx.annotation.NonNull;

import com.valravo.settings.SettingsHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Category data identified solely by id. equals and hashCode ignore name and colour, and copy
 * keeps the id, so a copy equals its original.
 */
public class NodeData {
    private String name;
    private long id;
    private int color;
    private static long lastId;

    public NodeData(String name) {
        // The id is the current time minus up to 9999 ms of random offset, and above the last id
        // given out, so nodes made in one run never share an id.
        this.id = lastId = Math.max(System.currentTimeMillis() - (int) (Math.random() * 10000), lastId + 1);
        this.name = name;
        this.color = SettingsHelper.darkMode ? Color.WHITE : Color.BLACK;
    }

    public NodeData copy() {
        NodeData data = new NodeData(name);
        data.id = this.id;
        data.color = this.color;

        return data;
    }

    public int getColor() {
        return color;
    }

    public long getId() {
        return id;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NodeData) {
            return this.id == ((NodeData) o).id;
        }

        return super.equals(o);
    }

    public void write(ObjectOutputStream outStream) throws IOException {
        // The field order must match NodeData(ObjectInputStream).
        outStream.writeInt(2); // version

        outStream.writeLong(id);
        outStream.writeUTF(name);
        outStream.writeInt(color);
    }

    @Override
    public int hashCode() {
        return ((Long) id).hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return name;
    }

    public NodeData(ObjectInputStream in) throws IOException {
        int version = in.readInt();

        id = in.readLong();
        name = in.readUTF();

        // Version 1 streams have no colour. A stored black or white is swapped to suit darkMode.
        if (version >= 2) {
            color = in.readInt();
            if (SettingsHelper.darkMode && color == Color.BLACK) {
                color = Color.WHITE;
            } else if (!SettingsHelper.darkMode && color == Color.WHITE) {
                color = Color.BLACK;
            }
        } else {
            color = SettingsHelper.darkMode ? Color.WHITE : Color.BLACK;
        }
    }
}

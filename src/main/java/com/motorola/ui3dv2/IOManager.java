/*
 * Serialization contract for scene graphs and vectors over data streams. Calls come in sessions:
 * initWrite, then write and writeState calls, then finishWrite. Reading mirrors this with
 * initRead, read and readState, then finishRead.
 */
package com.motorola.ui3dv2;

import com.motorola.ui3dv2.vecmath.Vector3f;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes and reads scene graphs. States are written once per write session (initWrite to
 * finishWrite) and shared again on read (initRead to finishRead).
 */
public interface IOManager {
    void write(DataOutputStream out, Node node) throws IOException;

    Node read(DataInputStream in) throws IOException;

    void write(DataOutputStream out, Vector3f vec) throws IOException;

    Vector3f read(DataInputStream in, Vector3f vec) throws IOException;

    void initRead();

    void finishRead();

    void initWrite();

    void finishWrite();

    void writeState(DataOutputStream out, State state) throws IOException;

    State readState(DataInputStream in) throws IOException;
}

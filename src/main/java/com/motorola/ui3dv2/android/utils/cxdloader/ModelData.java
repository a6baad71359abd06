/*
 * Loads a CXD stream into memory: a header listing models and their named vertex groups, then one
 * block of interleaved float vertex data shared by all of them. Groups record where they sit as
 * vertex offsets into that block, so createGeometryBuffer can copy one group's bytes into a direct
 * buffer for rendering. cleanup frees the block, after which no more geometry can be created.
 */
package com.motorola.ui3dv2.android.utils.cxdloader;

import android.content.Context;

import com.motorola.ui3dv2.GeometryBuffers;
import com.motorola.ui3dv2.InterleavedGeometryBuffers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ModelData {

    /**
     * Each vertex is 12 floats, so 48 bytes of the data block.
     */
    private static final int FLOATS_PER_VERTEX  =   12;

    private byte[] mDataBuffer  =   null;
    private Model models[ ];

    public ModelData(InputStream cxdIS)  throws  IOException {
            DataInputStream dis = new DataInputStream(cxdIS);
            int modelCount = dis.readUnsignedShort();
            if(modelCount < 1)
                    throw new IOException("CXD file must contain at least one model");
            models = new Model[modelCount];
            // Running vertex count; each group starts where the previous group, in this or an
            // earlier model, ended.
            int vertex_offset = 0;
            for(int i=0; i<modelCount; i++) {
                Model model = new Model();
                model.name = dis.readUTF();
                model.offset = vertex_offset;
                int groupCount = dis.readUnsignedShort();
                model.loaderGroups = new LoaderGroup[groupCount];
                for(int j=0; j<groupCount; j++) {
                    LoaderGroup loaderGroup = new LoaderGroup();
                    loaderGroup.name = dis.readUTF();
                    loaderGroup.length = dis.readUnsignedShort();
                    loaderGroup.offset = vertex_offset;
                    model.loaderGroups[j] = loaderGroup;
                    vertex_offset += loaderGroup.length;
                }
                models[i] = model;
                // A model's length is the sum of its groups' vertices, e.g. groups of 3 and 6 give
                // 9.
                model.length = vertex_offset - model.offset;
            }
            if(vertex_offset == 0) throw new IOException("WTF? CXD file must contain at least one vertex");
            // Everything after the header is read as raw vertex bytes; a stream shorter than this
            // makes readFully throw EOFException.
            mDataBuffer = new byte[vertex_offset * FLOATS_PER_VERTEX * 4];
            dis.readFully(mDataBuffer);
            dis.close();
    }

    /**
     * @param c android context
     * @param resID R.raw.model-name
     */
    public ModelData(Context c, int resID)  throws IOException {
            this(c.getResources().openRawResource(resID));
    }

    public GeometryBuffers createGeometryBuffer(LoaderGroup group) {
        if(mDataBuffer == null) throw new RuntimeException("ModelData.cleanup() has been called, no data available");
        // Copies this group's bytes into native-order direct memory: a group at vertex offset 10
        // with 3 vertices takes bytes 480 to 623 (144 bytes). The bytes are copied unconverted, so
        // the file data must already be in the device's byte order.
        ByteBuffer buf = ByteBuffer.allocateDirect(group.length * FLOATS_PER_VERTEX * 4);
        buf.order(ByteOrder.nativeOrder());
        ((Buffer) buf).rewind();
        buf.put(mDataBuffer, group.offset * FLOATS_PER_VERTEX * 4, group.length * FLOATS_PER_VERTEX * 4);
        ((Buffer) buf).position(0);

        InterleavedGeometryBuffers ret = new InterleavedGeometryBuffers();
        ret.setInterleavedBuffer(InterleavedGeometryBuffers.Mode.TRIANGLES, buf.asFloatBuffer());
        
        return ret;
    }

    public void cleanup() {
        mDataBuffer = null;
    }


    public int  getModelCount() {
        return models.length;
    }


    public Model getModel(String modelName) {
        for(int i=models.length-1; i>=0; i--) {
            Model model = models[i];
            if(model.name.equals(modelName)) return model;
        }
        return null;
    }


    public Model getModel(int i) {
        return models[i];
    }

    
    public void printInfo() {
        for(Model model : models) {
            System.err.println("Model : "+model.name+"  verts "+model.length);
            for(LoaderGroup group : model.loaderGroups)
                System.err.println("   Group "+group.name+"   verts "+group.length);
        }        
    }
}

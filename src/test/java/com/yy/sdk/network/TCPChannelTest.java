/*
 * Plays the server end of a TCPChannel by hand over a loopback socket. It reads the client's plain
 * key-exchange packet, wraps a fixed RC4 key with the client's RSA public key and replies. It then
 * checks RC4 traffic in both directions. Client-to-server data is read and decrypted with
 * readPacket. Server-to-client data is written in two pieces split inside the second packet's
 * length field, and the handler queues each packet it gets so whole packets can be compared.
 * Packets are little-endian: a 4-byte total length, then the URI, then a short service id, and
 * frame and readPacket follow that layout.
 */
package com.yy.sdk.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.linkd.PCS_Logout;
import com.yy.sdk.proto.sleep.PCS_IMSleepPing;
import com.yy.sdk.protocol.ExchangeKeyImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A TCPChannel with the SDK's key exchange against a server end on 127.0.0.1, played here as the
 * linkd and LBS servers do: RSA-wrapped RC4 key, then RC4 both ways.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TCPChannelTest {
    /**
     * The 16-byte RC4 key that the server sends wrapped; the test's ciphers and, after the
     * exchange, the channel both use it.
     */
    private final byte[] rc4Key = "0123456789abcdef".getBytes();
    /**
     * Packets handed to onData, in arrival order; each poll below takes the next one with a
     * timeout.
     */
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
    private final CountDownLatch connected = new CountDownLatch(1);

    @Test
    public void exchangesKeyAndReassemblesEncryptedPacketsFromSplitReads() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            TCPChannel channel = new TCPChannel(new InetSocketAddress("127.0.0.1", server.getLocalPort()),
                    new ILinkHandler() {
                        public void onConnected() {
                            connected.countDown();
                        }

                        public void onError() {
                        }

                        public void onData(ByteBuffer data) {
                            byte[] packet = new byte[data.remaining()];
                            data.get(packet);
                            received.add(packet);
                        }
                    }, new ExchangeKeyImpl());
            // connect is called before accept; the connection waits in the server socket's backlog
            // until it is accepted.
            assertTrue(channel.connect());
            try (Socket socket = server.accept()) {
                socket.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();

                // PExchangeKey, plain: the client's RSA modulus and exponent.
                ByteBuffer request = readPacket(in, null);
                // getInt(4) reads the URI that follows the 4-byte length.
                assertEquals(IProtoHelper.PExchangeKeyURI, request.getInt(4));
                IProtoHelper.skipHeader(request);
                // Modulus and exponent follow the header as two marshalled byte arrays in that
                // order; BigInteger reads each as a signed big-endian number.
                BigInteger modulus = new BigInteger(IProtoHelper.unMarshallByteArray(request));
                BigInteger exponent = new BigInteger(IProtoHelper.unMarshallByteArray(request));
                PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, key);
                byte[] wrapped = rsa.doFinal(rc4Key);
                // The reply body holds only the wrapped key, so its size is the marshalled size of
                // that array, and frame adds the header.
                ByteBuffer reply = frame(IProtoHelper.PExchangeKeyResURI, IProtoHelper.calcMarshallSize(wrapped));
                IProtoHelper.marshall(reply, wrapped);
                out.write(reply.array());
                // The channel must report connected after it has processed the reply, before any
                // RC4 traffic is exchanged.
                assertTrue(connected.await(10, TimeUnit.SECONDS));

                // Client to server: the packet comes out of the server's RC4 stream as sent. The
                // server keeps a standard RC4 state per direction.
                Cipher serverIn = rc4(Cipher.DECRYPT_MODE);
                Cipher serverOut = rc4(Cipher.ENCRYPT_MODE);
                PCS_Logout logout = new PCS_Logout();
                logout.uid = 1234;
                ByteBuffer sent = IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_LogoutURI, logout);
                assertTrue(channel.sendData(sent));
                ByteBuffer got = readPacket(in, serverIn);
                assertEquals(IProtoHelper.PCS_LogoutURI, got.getInt(4));
                // The uid is the first field after the header.
                assertEquals(1234, got.getInt(IProtoHelper.HEAD_LEN));

                // Server to client: a packet longer than one read of the channel, then a short one
                // whose length field is cut after 2 bytes; each arrives whole and decrypted.
                PCS_IMSleepPing big = new PCS_IMSleepPing();
                // 600 key/value pairs of shorts make the packet longer than a single read of the
                // channel.
                for (short i = 0; i < 600; i++) {
                    big.data.put(i, (short) -i);
                }
                byte[] first = IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_IMSleepPingResURI, big).array();
                // The second packet reuses the bytes of the logout packet already built, cloned so
                // the comparison has its own copy.
                byte[] second = sent.array().clone();
                byte[] stream = Arrays.copyOf(first, first.length + second.length);
                System.arraycopy(second, 0, stream, first.length, second.length);
                // Both packets are encrypted as one stream, so the second continues the keystream
                // where the first ends, matching the channel's single decryption stream.
                stream = serverOut.update(stream);
                // The first write stops 2 bytes into the second packet's 4-byte length; the 200 ms
                // pause lets the channel read that partial piece before the rest arrives.
                out.write(stream, 0, first.length + 2);
                out.flush();
                Thread.sleep(200);
                out.write(stream, first.length + 2, second.length - 2);
                out.flush();

                // Each packet must arrive whole and decrypted, first the large one and then the
                // short one.
                assertArrayEquals(first, received.poll(10, TimeUnit.SECONDS));
                assertArrayEquals(second, received.poll(10, TimeUnit.SECONDS));
            } finally {
                channel.close();
                // Stops the NIO runner the channel used, after the channel itself is closed.
                NIORunner.getInstance().tryStop();
            }
        }
    }

    /**
     * A fresh cipher starts its keystream from the beginning, so each one lines up with one
     * direction's stream from its first byte.
     */
    private Cipher rc4(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(mode, new SecretKeySpec(rc4Key, "RC4"));
        return cipher;
    }

    /**
     * Writes only the header, little-endian: the total length (header plus body), the URI and the
     * service id as a short; the caller puts the body after it.
     */
    private static ByteBuffer frame(int uri, int bodySize) {
        ByteBuffer bb = ByteBuffer.allocate(IProtoHelper.HEAD_LEN + bodySize).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(IProtoHelper.HEAD_LEN + bodySize).putInt(uri).putShort((short) IProtoHelper.AUDIO_SVID);
        return bb;
    }

    /** Reads one length-framed packet, decrypting the stream first when a cipher is given. */
    private static ByteBuffer readPacket(DataInputStream in, Cipher cipher) throws Exception {
        // The 4-byte length is decrypted first to know how much to read, and it counts itself: a
        // length of 20 leaves 16 more bytes. Both parts go through the same cipher in order, which
        // keeps the keystream aligned.
        byte[] head = new byte[4];
        in.readFully(head);
        if (cipher != null) {
            head = cipher.update(head);
        }
        int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] rest = new byte[length - 4];
        in.readFully(rest);
        if (cipher != null) {
            rest = cipher.update(rest);
        }
        ByteBuffer bb = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(head).put(rest).flip();
        return bb;
    }
}

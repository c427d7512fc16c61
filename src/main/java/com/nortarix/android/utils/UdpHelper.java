/*
 * Sends one UDP datagram carrying a string to a fixed address and port. The constructor builds the
 * packet, and run opens a new socket, sends the packet and closes the socket, so the object can be
 * given to a thread.
 */
package com.nortarix.android.utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpHelper implements Runnable {
    private DatagramSocket sendSocket;
    private DatagramPacket sendPacket;
    private String data;
    private InetAddress destIPAddress;
    private int destPort;

    public UdpHelper(String msg, InetAddress addr, int port) {
        this.data = msg;
        this.destIPAddress = addr;
        this.destPort = port;
        // The bytes use the platform default charset.
        sendPacket = new DatagramPacket(data.getBytes(), data.getBytes().length, destIPAddress, destPort);
    }

    @Override
    public void run() {
        try {
            sendSocket = new DatagramSocket();
            sendSocket.send(sendPacket);
        } catch (SocketException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Send errors are only printed; the socket is closed whenever it was created, even after a
        // failed send.
        if (sendSocket != null) {
            sendSocket.close();
        }
    }
}

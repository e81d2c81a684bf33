/*
 * Wraps one DatagramSocket for sending, broadcasting and receiving text datagrams. init(port)
 * creates or replaces the socket, and every other operation returns false until it exists and is
 * open. setBroadcastTimer resends one prebuilt packet periodically on a Timer. doRecv starts a
 * background thread that forwards each datagram as a "recv" message. The timer task and the
 * receive thread capture the socket current when they start. The receive loop stops when
 * recvThreadID no longer equals its own thread id.
 */
package com.prisavo.wae.jsobject.Net;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class Udp extends WaeAbstractJsObject {

    /**
     * Replaced by init(port). Running timer tasks and receive threads keep their own captured
     * reference.
     */
    DatagramSocket sock = null;
    Timer broadcastTimer = null;
    /**
     * -1 means no receive loop. Otherwise it holds the id of the thread that is allowed to keep
     * looping.
     */
    long recvThreadID = -1;

    @Override
    protected void init() {

    }

    /**
     * Closing makes a blocked receive throw, which ends the receive loop. The broadcast timer is
     * left alone. The result is always true.
     */
    public boolean close(){
        if(sock != null){
            sock.close();
        }
        return true;
    }

    /**
     * 创建socket
     * @param port 端口号
     */
    public boolean init(int port){
        try {
            // The old socket is closed first so the same port can be bound again. This also ends
            // any receive loop running on it.
            if(sock != null){
                sock.close();
            }
            // Port 0 takes the no-argument constructor, so the system picks a free port.
            if(port != 0){
                sock = new DatagramSocket(port); //设置收发端口
            }else{
                sock = new DatagramSocket(); //设置收发端口
            }

            return true;
        } catch (SocketException socketException) {
            return false;
        }
    }

    /**
     * 发送数据
     * @param ip 目标地址
     * @param port 目的端口
     * @param msg 发送数据
     */
    public boolean send(String ip, int port, String msg){


        if(sock == null || sock.isClosed()){
            return false;
        }

        // Encoded with the platform default charset, which is UTF-8 on Android.
        byte[] data = msg.getBytes();

        try {
            // getByName may do a DNS lookup. UnknownHostException is an IOException, so an
            // unresolvable host also returns false.
            sock.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * 发送广播
     * @param ip 广播地址
     * @param port 目的端口
     * @param msg 发送数据
     */
    public boolean broadcast(String ip, int port, String msg){

        if(sock == null || sock.isClosed()){
            return false;
        }

        try {
            // SO_BROADCAST is switched on once and stays on for every later send on this socket.
            if(!sock.getBroadcast()){
                sock.setBroadcast(true);
            }
        } catch (SocketException socketException) {
            return false;
        }

        byte[] data = msg.getBytes();

        try {
            sock.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * 停止发送广播
     */
    public void cancelBroadcastTimer(){
        if(broadcastTimer != null){
            // Cancelling discards the scheduled task but keeps the field. The next
            // setBroadcastTimer creates a fresh Timer.
            broadcastTimer.cancel();
        }
    }

    /**
     * 定时发送广播
     * @param interval 发送间隔（单位毫秒）
     * @param ip 广播地址
     * @param port 目的端口
     * @param msg 发送数据
     */
    public boolean setBroadcastTimer(int interval, final String ip, final int port, String msg){

        if(sock == null || sock.isClosed()){
            return false;
        }

        // Any earlier periodic broadcast is stopped here, before the interval is checked. So a
        // call with an invalid interval still stops the current broadcast.
        if(broadcastTimer == null){
            broadcastTimer = new Timer();
        }else {
            broadcastTimer.cancel();
            // a cancelled Timer cannot schedule new tasks
            broadcastTimer = new Timer();
        }

        if(interval <= 0){
            return false;
        }

        final DatagramPacket packet;
        try {
            byte[] data = msg.getBytes();
            // The packet is built once, so every tick sends identical bytes to the same resolved
            // address.
            packet = new DatagramPacket(data, data.length, InetAddress.getByName(ip), port);
        } catch (UnknownHostException e) {
            return false;
        }

        final  DatagramSocket sock = this.sock;
        // The first send comes after interval/2 ms, then repeats every interval ms with fixed
        // delay. For interval 1000, sends land at about 500, 1500 and 2500 ms.
        broadcastTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(sock == null || sock.isClosed()){
                    cancel();
                }
                try {
                    sock.send(packet);
                } catch (IOException e) {
                    // A send failure cancels only this task. The Timer object stays in the field.
                    cancel();
                }
            }
        }, interval/2, interval);

        return true;
    }

    /**
     * 停止接收数据
     */
    public void cancelRecv() {
        // The loop sees the cleared id only after its blocking receive returns with data or an
        // error.
        recvThreadID = -1;
    }


    /**
     * 开始接收数据，当收到数据后会触发recv事件
     */
    public boolean doRecv() {
        if(sock == null || sock.isClosed()){
            return false;
        }

        // Only one receive loop may run at a time, so a second call returns false.
        if(recvThreadID != -1){
            return false;//已经初始化了
        }
        final DatagramSocket sock = this.sock;
        Thread thread= new Thread(){
            @Override
            public void run() {

                // Datagrams longer than 2048 bytes are truncated by receive.
                byte[] data = new byte[2048];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                while(this.getId() == recvThreadID){
                    try {
                        sock.receive(packet);

                        String msg = new String(packet.getData(), 0, packet.getLength());
                        recvievedData(msg);

                        // receive shrinks the packet length to the last datagram's size. Without
                        // this reset, later datagrams would be cut to that length.
                        packet.setLength(data.length);
                    } catch (IOException e) {
                        break;
                    }
                }

                // Clears the id only if this thread still owns it, so a newer loop started after
                // cancelRecv is not marked stopped.
                if(this.getId() == recvThreadID){
                    recvThreadID = -1;
                }


            }
        };

        // The id is stored before start so the loop's first condition check succeeds.
        recvThreadID = thread.getId();
        thread.start();

        return true;
    }

    /**
     * Each received datagram is decoded with the default charset and sent under the event name
     * "recv".
     */
    protected void recvievedData(String msg){
        MessageManager.sendMessage(view, this.objectId, "recv", msg);
    }
}

/*
 * Static entry points that drive relay devices addressed by host and port. Polling clients in mode
 * 1 are created once per "ip:port" key in tcp_clients, started on daemon threads, and reused by
 * readGates and the output setters until disconnectDevice removes them. Configuration reads and
 * writes open a fresh mode-2 client on each call, wait 3 seconds for it to connect, and exchange
 * commands through sendSync; these clients are never stored in the map. Results are returned as
 * HashMaps of named values.
 */
package io.fennezo.rc2desktopclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Sr201Manager {
    /**
     * Keyed by "ip:port". Only readGates adds entries and only disconnectDevice removes them.
     */
    static HashMap<String,NettyClient> tcp_clients=new HashMap<>();
    static Random r=new Random();
    /**
     * On the first call for a key, starts a polling client and sleeps 3 seconds so a first reply
     * can arrive; later calls return the latest cached state at once.
     */
    public static HashMap<String,Object> readGates(String ip,int port){
            if(!tcp_clients.containsKey(ip+":"+port)){
                NettyClient nettyClient=new NettyClient(ip,port,1);
                // connect blocks until the client stops retrying, so it runs on its own daemon
                // thread.
                Thread hhc_read_thread=new Thread(new NettyClient.AsyncStartUpTask(nettyClient));
                hhc_read_thread.setDaemon(true);
                hhc_read_thread.setName("sr201_read_thread");
                hhc_read_thread.start();
                tcp_clients.put(ip+":"+port, nettyClient);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(Sr201Manager.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            NettyClient nc=tcp_clients.get(ip+":"+port);
            HashMap<String,Object> hm=new HashMap<>();
            hm.put("ip", ip);
            hm.put("port", port);
            hm.put("connected", nc==null?false:nc.isConnected());
            if(nc!=null){
                // Stays -1 until the first status reply arrives.
                hm.put("date", nc.last_update1);
                hm.put("input1",nc.input);
                hm.put("output1", nc.output);
            }
            return hm;
            
    }
    
    /**
     * Opens a new configuration client and sends #1 with a random four-digit number, then copies
     * the parsed fields into the map. The "ip" entry is overwritten by the address the device
     * reports, which is null if no configuration reply was parsed.
     */
    public static HashMap<String,Object> readConf(String ip,int port){
        NettyClient nc=new NettyClient(ip,port,2);
        Thread hhc_read_thread=new Thread(new NettyClient.AsyncStartUpTask(nc));
        hhc_read_thread.setDaemon(true);
        hhc_read_thread.setName("sr201_readconf_thread");
        hhc_read_thread.start();  
        try {
            Thread.sleep(3000);
        } catch (InterruptedException ex) {
            Logger.getLogger(Sr201Manager.class.getName()).log(Level.SEVERE, null, ex);
        }
        // nextInt(9000)+1000 ranges from 1000 to 9999; for example 0 gives 1000 and 8999 gives
        // 9999.
        nc.sendSync("#1"+(r.nextInt(9000)+1000)+";");
        HashMap<String,Object> hm=new HashMap<>();
        hm.put("ip", ip);
        hm.put("port", port);
        hm.put("connected", nc.isConnected());
        hm.put("date", nc.last_update2);
        hm.put("ip", nc.ip);
        hm.put("netmask", nc.netmask);
        hm.put("gateway", nc.gateway);
        hm.put("remember_last_state", nc.remember_last_state);
        hm.put("firmware_version", nc.firmware_version);
        hm.put("device_serial", nc.device_serial);
        hm.put("dns", nc.dns);
        hm.put("cloud_url", nc.cloud_url);
        hm.put("cloud_enabled", nc.cloud_enabled);
        hm.put("cloud_pass", nc.cloud_pass);
        return hm;
    }
    
    /**
     * Sends the state digit followed by the relay number, so relay 2 on gives "12" and off gives
     * "22". Only clients in tcp_clients are used, so readGates must have run for this address
     * first.
     */
    public static void setSingleOutput(String ip,int port,int relay,boolean state){
        
        NettyClient nc=tcp_clients.get(ip+":"+port);
        if(nc!=null&&nc.isConnected()){
            nc.send((state?"1":"2")+relay);
        }
    }
    
    public static void setAllOutput(String ip,int port,boolean state){
        
        NettyClient nc=tcp_clients.get(ip+":"+port);
        if(nc!=null&&nc.isConnected()){
            // Uses X in place of a relay number, giving "1X" or "2X".
            nc.send((state?"1":"2")+"X");
        }
    }
    
    /**
     * Every command in the session shares one random number, and arguments passed as null skip
     * their command. Each sendSync call waits up to 3 s.
     */
    public static Object setConf(String current_ip,int current_port,String new_ip,String netmask,String gateway,Boolean remember,String dns,String cloud_url,Boolean cloud_enabled,String cloud_password){
        NettyClient nc=new NettyClient(current_ip,current_port,2);
        Thread hhc_read_thread=new Thread(new NettyClient.AsyncStartUpTask(nc));
        hhc_read_thread.setDaemon(true);
        hhc_read_thread.setName("sr201_readconf_thread");
        hhc_read_thread.start();  
        try {
            Thread.sleep(3000);
        } catch (InterruptedException ex) {
            Logger.getLogger(Sr201Manager.class.getName()).log(Level.SEVERE, null, ex);
        }
        if(nc.isConnected()){
            int random = getRandom();
            nc.sendSync("#1"+random+";");
            nc.sendSync("#2"+random+","+new_ip+";");
            if(netmask!=null){
                nc.sendSync("#3"+random+","+netmask+";");
            }
            if(gateway!=null){
                nc.sendSync("#4"+random+","+gateway+";");
            }
            if(remember!=null){
                nc.sendSync("#6"+random+","+(remember?"1":"0")+";");
            }
            if(dns!=null){
                nc.sendSync("#8"+random+","+dns+";");                
            }
            if(cloud_url!=null){
                nc.sendSync("#9"+random+","+cloud_url+";");
            }
            if(cloud_enabled!=null){
                nc.sendSync("#A"+random+","+(cloud_enabled?"1":"0")+";");
            }
            if(cloud_password!=null){
                nc.sendSync("#B"+random+","+cloud_password+";");
            }
            // Only the reply to this last command decides the result: a Boolean reply is returned,
            // and anything else, including a missing connection, gives false.
            Object cevap7=nc.sendSync("#7"+random+";");
            if(cevap7 instanceof Boolean)return cevap7;
        }
        return false;
    }
    
    private static int getRandom(){
        return r.nextInt(9000)+1000;
    }      
    
    /**
     * Stops the client's retries and polling, then drops its entry, so the next readGates for this
     * address starts a new client.
     */
    public static void disconnectDevice(String ip,int port){
        if(tcp_clients.containsKey(ip+":"+port)){
            NettyClient nc=tcp_clients.get(ip+":"+port);
            nc.disconnect();
            tcp_clients.remove(ip+":"+port);
            
        }
    }
    
    public static void closeAll(){
        // iterate over a copy, disconnectDevice removes entries from the map
        for(NettyClient nc:new ArrayList<>(tcp_clients.values())){
           disconnectDevice(nc.getServerHost(), nc.getServerPort());
        }
    }    
    
    
    public static void main(String[] args){
       // host and port from the command line, the board's usual address when none are given
       String host=args.length>0?args[0]:"192.168.1.101";
       int port=args.length>1?Integer.parseInt(args[1]):6722;
       Sr201Manager.readGates(host,port);
       // Each confirmation disconnects the device; after the first pass the map holds no entry, so
       // later passes only show the dialog.
       while (true) {            
         JOptionPane.showConfirmDialog(null, "continue?");
        Sr201Manager.disconnectDevice(host, port);
       
       }
    }
}

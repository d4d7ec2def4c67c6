package com.syrivio.main.model;

/**
 * One server of the saved login response. Ping stays null until measured.
 */
public class Server {
    private final String City, Country, Image, IP, Port, PublicKey;
    public Integer Ping;

    public Server(String city, String country, String image, String ip, String port, String publicKey) {
        City = city;
        Country = country;
        Image = image;
        IP = ip;
        Port = port;
        PublicKey = publicKey;
    }

    public String GetCity() {
        return City;
    }

    public String GetCountry() {
        return Country;
    }

    public String GetImage() {
        return Image;
    }

    public String GetIP() {
        return IP;
    }

    public String GetPort() {
        return Port;
    }

    /** The server's WireGuard public key; empty when it offers no WireGuard. */
    public String GetPublicKey() {
        return PublicKey;
    }

    public int GetPing() {
        return Ping;
    }
}

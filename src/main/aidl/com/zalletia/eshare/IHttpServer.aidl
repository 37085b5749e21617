package com.zalletia.eshare;

interface IHttpServer {
    int getPort();
}

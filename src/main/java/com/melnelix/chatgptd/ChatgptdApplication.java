/*
 * Boots the Spring application, starting the embedded web server and the chatgpt request
 * controller.
 */
package com.melnelix.chatgptd;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ChatgptdApplication {

    public static void main(String[] args) {
        SpringApplication.run(ChatgptdApplication.class, args);
    }

}

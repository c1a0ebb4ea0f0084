package com.albetor.somtodo.api;

/**
 * Start-up flags sent by the server.
 */
public class InitInfo {
    private boolean newKakao;

    public boolean isNewKakao() {
        return newKakao;
    }

    public void setNewKakao(boolean newKakao) {
        this.newKakao = newKakao;
    }
}

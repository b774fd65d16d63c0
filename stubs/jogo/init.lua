-- raiz do jogo
print("ola")

package online.sybevo.diski

/** Тип файла. */
enum class Вид { ПАПКА, КАРТИНКА, ВИДЕО, ЗВУК, ТЕКСТ, PDF, АРХИВ, APK, ДРУГОЕ }

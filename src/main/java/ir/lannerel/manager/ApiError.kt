package ir.lannerel.manager

// خطای سرور با وضعیت و پیام
class ApiError(val status: Int, message: String) : Exception(message)
